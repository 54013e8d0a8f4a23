/*
 * Combines seven constraint controllers into a single per-work-spec decision and reports it to an
 * optional ConstraintsCallback. replaceWorkSpecs hands every controller the work specs to track
 * and registers this object as their callback. The controllers then call onConstraintsMet or
 * onConstraintsBroken, and a met report is forwarded only for IDs that isWorkEligible confirms
 * against every controller. All state changes and checks synchronize on one private lock.
 */
package work.constraints;

import controllers.BatteryChargingController;
import controllers.BatteryNotLowController;
import controllers.ConstraintController;
import controllers.NetworkConnectedController;
import controllers.NetworkMeteredController;
import controllers.NetworkNotRoamingController;
import controllers.NetworkUnmeteredController;
import controllers.StorageNotLowController;

import model.WorkSpec;

import taskexecutor.TaskExecutor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Logger;

import java.util.ArrayList;
import java.util.List;

/** WorkConstraintsTracker通过7个约束控制器追踪WorkSpec的约束*/
public class WorkConstraintsTracker implements ConstraintController.Callback {
    /**
     * isWorkEligible checks the controllers in this order and logs only the first one that blocks.
     */
    private final ConstraintController<?>[] constraintTrackers;

    @Nullable
    private final ConstraintsCallback listener;
    private final Object lock;

    public WorkConstraintsTracker(
            @NonNull Context context,
            @NonNull TaskExecutor taskExecutor,
            @Nullable ConstraintsCallback listener) {

        // The controllers receive the application context, so they do not keep the caller's
        // context alive.
        Context appContext = context.getApplicationContext();
        this.listener = listener;

        constraintTrackers = new ConstraintController<?>[]{
                new BatteryChargingController(appContext, taskExecutor),
                new BatteryNotLowController(appContext, taskExecutor),
                new StorageNotLowController(appContext, taskExecutor)
                , new NetworkConnectedController(appContext, taskExecutor),
                new NetworkUnmeteredController(appContext, taskExecutor),
                new NetworkNotRoamingController(appContext, taskExecutor),
                new NetworkMeteredController(appContext, taskExecutor)
        };
        lock = new Object();
    }

    @Override
    public void onConstraintsMet(@NonNull List<String> constrainedWorkSpecs) {
        synchronized (lock) {
            List<String> workSpecsMet = new ArrayList<>();
            for (String workSpecId : constrainedWorkSpecs) {
                if (isWorkEligible(workSpecId)) {
                    Logger.get().a(
                            TAG,
                            String.format("Constraints met for %s", workSpecId));
                    workSpecsMet.add(workSpecId);
                }
            }

            if (listener != null) {
                listener.onWorkUnconstrained(workSpecsMet);
            }
        }
    }

    @Override
    public void onConstraintsBroken(@NonNull List<String> toNotify) {
        synchronized (lock) {
            if (listener != null) {
                listener.onWorkConstrained(toNotify);
            }
        }
    }


    // 只有当WorkSpec不逾越任何约束，才会被认为是Eligible
    public boolean isWorkEligible(@NonNull String workSpecId) {
        // Java monitors are reentrant, so calling this while onConstraintsMet already holds the
        // lock does not deadlock. It returns false at the first controller that reports a
        // constraint.
        synchronized (lock) {
            for (ConstraintController<?> tracker : constraintTrackers) {
                if (tracker.isConstrained(workSpecId)) {
                    Logger.get().a(TAG, String.format(
                            "Work %s constrained by %s", workSpecId, tracker.getClass().getSimpleName()));
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 先解除所有tracker的回调，替换它们追踪的WorkSpec，再重新注册回调。
     * @param workSpecs 需要追踪的WorkSpec
     */
    public void replaceWorkSpecs(@NonNull Iterable<WorkSpec> workSpecs) {
        synchronized (lock) {
            // Detaching all callbacks first means no controller can report while some hold the new
            // specs and others still hold the old ones.
            for( ConstraintController<?> tracker: constraintTrackers){
                tracker.setCallback(null);
            }
            for( ConstraintController<?> tracker: constraintTrackers){
                tracker.replace(workSpecs);
            }
            for( ConstraintController<?> tracker: constraintTrackers){
                tracker.setCallback(this);
            }
        }
    }


    /** 重置所有约束tracker*/
    public void reset() {
        // Only each controller's tracked state is reset; callbacks registered by replaceWorkSpecs
        // stay in place.
        synchronized (lock) {
            for( ConstraintController<?> tracker: constraintTrackers){
                tracker.reset();
            }
        }
    }

    private static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");
}
