/*
 * Base class for the app's tab fragments that wires each one into its host activity's toolbar, a
 * shared banner ad slot and a double-press-to-exit back handler. onAttach keeps the host as a
 * BaseActivity, and onViewCreated stores the root view, the banner container and the toolbar
 * title, then builds a receiver for the two ad-loaded actions. onResume registers that receiver
 * with LocalBroadcastManager, runs both ad callbacks at once if the fragment is visible, and fades
 * the view in. onPause reverses this: it empties the banner slot, fades out and unregisters.
 * Subclasses hook in through onMrecAdLoaded and onContentChanged.
 */
package app.browser;

import app.media.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;

public abstract class BaseFragment extends Fragment {

    /**
     * Both references are set in onAttach; activity stays null when the host is not a
     * BaseActivity, and the methods that use it assume it is set.
     */
    protected Context context;
    public BaseActivity activity;
    protected View rootView;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
     * the first press only warns.
     */
    private long lastBackPressTime;
    protected RelativeLayout bannerContainer;
    protected TextView titleView;
    protected Toolbar toolbar;
    /**
     * Built anew in each onViewCreated, registered in onResume and unregistered in onPause, so the
     * view must exist before the fragment resumes.
     */
    private BroadcastReceiver adReceiver;

    /**
     * Moves the single banner view supplied by the consent manager into this fragment's slot and
     * sizes the slot to 50 dp; it does nothing without a manager, a container or a loaded ad.
     */
    private void attachBanner() {
        if (MovieBoxApplication.getInstance().consentManager == null || bannerContainer == null) return;
        View ad = MovieBoxApplication.getInstance().consentManager.getTabBannerView();
        if (ad == null) return;
        // A View can have only one parent, and addView throws if the ad is still inside another
        // fragment's container.
        if (ad.getParent() != null) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
        ViewGroup.LayoutParams params = bannerContainer.getLayoutParams();
        // 50 dp is turned into pixels for the screen density; at density 3.0 this gives 150 px,
        // and the cast drops any fraction.
        params.height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()
        );
        bannerContainer.setLayoutParams(params);
        bannerContainer.setBackgroundResource(R.drawable.coloraccent_black_block_bg_item);
        // Clearing first keeps at most one ad in the slot when this runs again.
        bannerContainer.removeAllViews();
        bannerContainer.addView(ad);
        bannerContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof BaseActivity) {
            this.activity = (BaseActivity) context;
        }
    }

    protected void sendLocalBroadcast(Intent intent) {
        // Limits delivery to receivers in this app's package; it needs activity to be set.
        intent.setPackage(this.activity.getPackageName());
        this.activity.sendBroadcast(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the host call onCreateOptionsMenu and onOptionsItemSelected on subclasses.
        setHasOptionsMenu(true);
    }

    public void fadeIn() {
        if (rootView != null) {
            Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            rootView.startAnimation(animFadeIn);
        }
    }

    public void fadeOut() {
        if (rootView != null) {
            Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            rootView.startAnimation(animFadeOut);
        }
    }

    @Override
    public void onPause() {
        if (bannerContainer != null) {
            // Releases the shared ad view so the fragment that resumes next can take it.
            bannerContainer.removeAllViews();
        }
        this.fadeOut();
        // Any exception from unregistering is swallowed, so pausing never fails here.
        try {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(adReceiver);
        } catch (Exception e) {
            //do nothing
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornelio.moviebox.banner.ad.loaded");
        filter.addAction("com.lornelio.moviebox.mrec.banner.ad.loaded");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(adReceiver, filter);
        // Ads that loaded while this fragment was paused sent their broadcasts unseen, so both
        // callbacks run now, but only when the fragment is added, resumed and visible.
        if(this.isFragmentVisible()) {
            this.onBannerAdLoaded();
            this.onMrecAdLoaded();
        }
        this.fadeIn();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        this.rootView = view;
        this.bannerContainer = view.findViewById(R.id.banner_container_id);
        initToolbar();
        adReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.lornelio.moviebox.banner.ad.loaded".equals(intent.getAction())) {
                    onBannerAdLoaded();
                }
                if ("com.lornelio.moviebox.mrec.banner.ad.loaded".equals(intent.getAction())) {
                    onMrecAdLoaded();
                }
            }
        };
    }

    protected BaseActivity getBaseActivity() {
        return this.activity;
    }

    /**
     * Needs activity set and its toolbar holding the custom title view; otherwise this throws.
     */
    public void initToolbar() {
        toolbar = this.getBaseActivity().toolbar;
        titleView = toolbar.findViewById(R.id.custom_toolbar_title);
    }

    public boolean isFragmentVisible() {
        return isAdded() && isResumed() && isVisible();
    }

    public void onKeyBack(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With a warning at 10000 ms, a press at 12000 ms exits because 12500 is later, while
            // a press at 13000 ms warns again and resets the time.
            if (lastBackPressTime + 2500 > System.currentTimeMillis()) {
                MainActivity mainActivity = MovieBoxApplication.getInstance().getMainActivity();
                // Prefers the main activity's own exit; if it is gone or finishing, it releases
                // the managers and finishes every activity in the task.
                if (mainActivity != null && !mainActivity.isFinishing()) {
                    mainActivity.exitApp();
                } else if (getActivity() != null) {
                    MovieBoxApplication.getInstance().releaseManagers();
                    getActivity().finishAffinity();
                }
            } else {
                AppUtils.showToast(MovieBoxApplication.getInstance(), MovieBoxApplication.getInstance().getString(R.string.press_to_exit), Toast.LENGTH_SHORT);
                lastBackPressTime = System.currentTimeMillis();
            }
        }
    }

    protected void onBannerAdLoaded() {
        // The banner is attached only while the main activity exists and the ad-free purchase is
        // not owned.
        if(MovieBoxApplication.getInstance().getMainActivity() != null && !MovieBoxApplication.getInstance().isAdOffPurchased()) {
            this.attachBanner();
        }
    }

    /**
     * Empty by default; subclasses override it to react to the second ad action.
     */
    protected void onMrecAdLoaded() {
    }

    /**
     * Empty by default; subclasses override it to redraw when the current content changes.
     */
    public void onContentChanged() {
    }
}
