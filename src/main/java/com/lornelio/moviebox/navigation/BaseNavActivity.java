/*
 * Keeps a stack of child activities inside one ActivityGroup window and shows each child's decor
 * view as a child of a single ViewAnimator. Every pushed screen gets a generated id: backStack
 * holds the ids bottom first, and intentMap maps each live id to its launching intent. A screen's
 * position in backStack matches its child index in the animator, so the top screen is shown with
 * setDisplayedChild(size - 1). Screens are added by pushActivity or startActivity and removed by
 * popActivity, popAllButTop or the back key. An animated pop waits for RemoveActivityListener to
 * destroy the screen, and then resumeActivity brings the new top forward. onCreate must run before
 * any push, and subclasses override navigate to map action ids to screens.
 */
package com.lornelio.moviebox.navigation;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;

import com.lornelio.moviebox.BaseActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public abstract class BaseNavActivity extends ActivityGroup {
    /**
     * Suffix for generated ids, post-incremented by both pushActivity and startActivity, so the
     * two paths draw from one sequence (e.g. "BrowserActivity0", then "id1").
     */
    private int idCounter;
    /**
     * Ids of the live child screens, bottom first; the last element is the one on display.
     */
    public Stack<String> backStack;
    /**
     * Intent for each live id. The entry is removed before its activity is destroyed, so
     * RemoveActivityListener and resumeActivity treat a missing entry as a screen already gone.
     */
    public Map<String, Intent> intentMap;
    public ViewAnimator viewAnimator;
    protected LocalActivityManager activityManager;
    /**
     * Slide length in milliseconds, set to 150 in onCreate and applied to every animation from
     * createAnimation.
     */
    private int animDuration;
    /**
     * Class name of the screen most recently pushed, popped or resumed; resumeActivity rebuilds
     * its intent from this value, and subclasses read it to know what is on display.
     */
    public String currentClassName;
    /**
     * Whether the last pushActivity or popActivity call was animated; startActivity leaves it
     * unchanged.
     */
    public boolean animated;

    /**
     * 이전 화면으로 되돌린다.
     */
    public void popActivity(boolean time) {
        try {
            // The bottom screen is never popped: with one entry or none the call does nothing.
            if (backStack.size() > 1) {
                // Popping first makes size - 1 the index of the screen below, which is what both
                // branches display or resume.
                String popActivityId = backStack.pop();
                final Intent popActivity = intentMap.get(popActivityId);

                if(popActivity==null){
                    return;
                }
                animated=time;

                // Animated pop: the lower screen slides in from the left while the popped one
                // slides out to the right. The popped view stays a child until the out-animation's
                // listener destroys it and resumes the new top.
                if(time) {
                    viewAnimator.setInAnimation(createAnimation(popActivity, false, true));

                    Animation anim = createAnimation(popActivity, false, false);
                    anim.setAnimationListener(new RemoveActivityListener(popActivityId));
                    viewAnimator.setOutAnimation(anim);
                    viewAnimator.setDisplayedChild(backStack.size()-1);
                    viewAnimator.invalidate();
                }else{
                    // Records the popped screen's class; the resumeActivity call below then
                    // overwrites it with the new top's class.
                    currentClassName=popActivity.getComponent()==null?currentClassName:popActivity.getComponent().getClassName();
                    intentMap.remove(popActivityId);
                    // destroyActivity hands back the child's Window, and its decor view is the
                    // exact view that was added to the animator.
                    View viewToRemove =activityManager.destroyActivity(popActivityId,true).getDecorView();

                    // Clearing both animations lets the view be removed without a slide.
                    viewAnimator.setInAnimation(null);
                    viewAnimator.setOutAnimation(null);
                    viewAnimator.removeView(viewToRemove);
                    //맨 우의 활동을 다시 현시
                    resumeActivity(backStack.lastElement());
                }
            }
        } catch (Exception exception) {

        }
    }

    /**
     * isPush picks the direction and time picks the incoming (true) or outgoing (false) view. A
     * push slides in from +1 width to 0 and out from 0 to -1; a pop slides in from -1 to 0 and out
     * from 0 to +1. The vertical offset stays at 0.
     */
    protected Animation createAnimation(Intent intent, boolean isPush, boolean time) {
        Animation animation;

        if (isPush) {
            if (time) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 1,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0);
            } else {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, -1,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0);
            }
        } else {
            if (time) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, -1,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0);
            } else {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1,
                        Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0);
            }
        }

        animation.setDuration(animDuration);
        return animation;
    }

    /**
     * 맨 아래 창문만 남기고 나머지 창문을 모두 제거한다.
     */
    public void popAllButTop() {
        try {
            // The count is taken before the loop, so exactly size - 1 entries are popped (4
            // screens pop 3), and an empty stack runs the loop zero times.
            int nActivityCnt = backStack.size();
            int i = 0;
            while (i < nActivityCnt - 1) {
                String popActivityId = backStack.pop();
                intentMap.remove(popActivityId);

                // Each removal uses whatever in/out animations are currently set on the animator.
                View viewToRemove = activityManager.destroyActivity(popActivityId, true).getDecorView();
                viewAnimator.removeView(viewToRemove);
                i++;
            }

            if (!backStack.isEmpty()) {
                resumeActivity(backStack.lastElement());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Re-delivers a fresh intent to an existing id so the LocalActivityManager brings that screen
     * back to the front; empty ids and ids with no stored intent are ignored.
     */
    void resumeActivity(String activityId) {
        if (activityId == null || activityId.isEmpty()) {
            return;
        }

        try {
            Intent intent = intentMap.get(activityId);

            if(intent==null){
                return;
            }

            currentClassName=intent.getComponent()==null?currentClassName:intent.getComponent().getClassName();

            // The rebuilt intent carries only the class, so extras from the original intent are
            // not sent again.
            intent = new Intent(this, Class.forName(currentClassName));

            // With SINGLE_TOP the LocalActivityManager reuses the instance under this id and
            // delivers onNewIntent instead of recreating it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activityManager.startActivity(activityId, intent);
        } catch (Exception e) {

        }
    }

    /**
     * Default does nothing; subclasses map action ids to screens here.
     */
    public void navigate(int actionId, Intent nextIntent, boolean animated) {}

    public void pushActivity(String activityTag, Intent activityIntent, boolean animated) {
        // The tag plus the counter makes the id, e.g. tag "SortActivity" with counter 3 gives
        // "SortActivity3".
        String activityId = activityTag + idCounter++;

        backStack.push(activityId);
        intentMap.put(activityId, activityIntent);

        currentClassName=activityIntent.getComponent()==null?currentClassName:activityIntent.getComponent().getClassName();

        Window window = activityManager.startActivity(activityId, activityIntent);
        View view = window.getDecorView();
        view.setClickable(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // Gives the new screen input focus, so keys go to it and not to the view beneath.
        view.requestFocus();

        this.animated=animated;
        if(animated) {
            int nViewCnt = backStack.size();
            viewAnimator.setInAnimation(nViewCnt > 0 ? createAnimation(activityIntent, true, true) : null);
            viewAnimator.setOutAnimation(nViewCnt > 0 ? createAnimation(activityIntent, true, false) : null);
        }else{
            viewAnimator.setInAnimation(null);
            viewAnimator.setOutAnimation(null);
        }

        viewAnimator.addView(view);
        // The new view is the last child, so index size - 1 displays it and plays the in/out
        // animations set above.
        viewAnimator.setDisplayedChild(backStack.size()-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The current child must extend BaseActivity, or this cast throws.
        BaseActivity currentBaseActivity = (BaseActivity) activityManager.getCurrentActivity();
        if (currentBaseActivity != null) currentBaseActivity.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Subclasses call super.onCreate before their first push, because these containers and the
        // activity manager are created here.
        backStack=new Stack<>();
        intentMap=new HashMap<>();

        viewAnimator=new ViewAnimator(this);
        setContentView(viewAnimator);

        activityManager=getLocalActivityManager();
        animDuration=150;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal=true;
        // The back key is always consumed. It pops with animation when a screen lies below;
        // otherwise it sends an exit broadcast limited to this app's package.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if (backStack.size() > 1) {
                //pop activity
                popActivity(true);
            }else{
                //앱 종료 방송을 보냄.
                Intent intent = new Intent("com.lornelio.moviebox.app.exit");
                intent.setPackage("com.lornelio.moviebox");
                sendBroadcast(intent);
            }
        }else{
            retVal=super.onKeyDown(keyCode, event);
        }
        return retVal;
    }

    @Override
    public void startActivity(Intent activityIntent) {
        try {
            // Any startActivity call on this group is turned into a push with an "id" + counter
            // id. Unlike pushActivity it does not update currentClassName, and it animates only
            // when a screen already lay below (size > 1).
            String activityId = "id" + idCounter++;

            backStack.push(activityId);
            intentMap.put(activityId, activityIntent);
            View viewToAdd = activityManager.startActivity(activityId, activityIntent).getDecorView();

            int nViewCnt = backStack.size();
            viewAnimator.setInAnimation(nViewCnt > 1 ? createAnimation(activityIntent, true, true) : null);
            viewAnimator.setOutAnimation(nViewCnt > 1 ? createAnimation(activityIntent, true, false) : null);
            viewAnimator.addView(viewToAdd);
            viewAnimator.setDisplayedChild(backStack.size() - 1);
        } catch (Exception exception) {

        }
    }

    /**
     * Finishes an animated pop once the out-slide ends: it drops the intent, destroys the
     * activity, removes its view and resumes the new top.
     */
    class RemoveActivityListener implements Animation.AnimationListener {
        String activityId;

        RemoveActivityListener(String activityId) {
            this.activityId = activityId;
        }

        public void onAnimationEnd(Animation animation) {
            if (activityId == null || activityId.isEmpty() || intentMap==null) {
                return;
            }
            // A missing entry means the id was already torn down, so nothing further is done.
            Intent popActivity = intentMap.get(activityId);
            if(popActivity==null){
                return;
            }
            currentClassName=popActivity.getComponent()==null?currentClassName:popActivity.getComponent().getClassName();

            intentMap.remove(activityId);
            View viewToRemove=activityManager.destroyActivity(activityId, true).getDecorView();
            viewAnimator.removeView(viewToRemove);
            resumeActivity(backStack.lastElement()); //to show upper activity
        }

        public void onAnimationRepeat(Animation animation) {

        }

        public void onAnimationStart(Animation animation) {

        }
    }
}
