/*
 * Runs a multi-tab in-app browser in which each tab pairs a WebPageInfo model with a
 * WebTabPresenter and an inflated page layout. The models in webPages, the page views in
 * TabPagerAdapter and the tab views in the tab strip, found by the tag "tab" plus the page ID, are
 * kept in the same order, so a list index is also a pager position. currentPageId picks the active
 * tab, and most actions look it up through getCurrentPageInfo. View creation registers the device
 * with the server, whose NEW_USER reply in onSuccess seeds config and purchase flags and starts
 * further requests. Broadcasts, delayed UiHandler messages and option dialogs lead into the same
 * tab and download paths, which end in startDownload.
 */
package app.browser;

import app.ads.AdManager;
import app.api.ServerApi;
import app.binding.FragmentBrowserBinding;
import app.browser2.WebTabPresenter;
import app.listener.ActionMenuListener;
import app.callback.ApiCallback;
import app.callback.ConfirmCallback;
import app.database.PlaylistStore;
import app.dialog.MessageDialog;
import app.dialog.ContentOptionsDialog;
import cz.msebera.android.httpclient.Header;
import app.media.AppUtils;
import app.media.BitmapHelper;
import app.media.DownloadUtils;
import app.media.FileIntents;
import app.media.PrefsHelper;
import app.media.StorageHelper;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.activity.browser.BookmarkActivity;
import com.lornelio.moviebox.activity.browser.BrowserFileSaveActivity;
import com.lornelio.moviebox.activity.browser.NotificationWebviewActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.NonSwipeableViewPager;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.customize.SmoothScrollViewPager;
import com.lornelio.moviebox.data.DownloadingGroupEntity;
import com.lornelio.moviebox.data.DownloadingItemEntity;
import com.lornelio.moviebox.data.HistoryEntity;
import com.lornelio.moviebox.data.WebPageInfo;
import com.lornelio.moviebox.download.ClaDownloadTaskManager;
import com.lornelio.moviebox.download.DownloadVideoCommonInfo;
import com.lornelio.moviebox.download.StreamInfo;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.movie.encryption.RequestEncrypt;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as the click listener for the bottom status bar, as the ActionMenuListener that receives
 * the stream picked in ContentOptionsDialog, as the ApiCallback for server replies told apart by
 * request tag, and as the ChoiceListener for the guide option dialog.
 */
public class BrowserFragment extends BaseFragment
        implements View.OnClickListener, ActionMenuListener,
        ApiCallback, MessageDialog.ChoiceListener {

    // Tab area
    private HorizontalScrollView tabScroller;
    /**
     * The tabs overlap inside this FrameLayout. Each tab gets a left margin of its index times
     * tabWidth minus a dimension resource, so the order of the children, not a linear layout,
     * decides which tab draws on top.
     */
    private FrameLayout tabContainer;
    /**
     * A floating button that opens a new tab; onAddButtonTouch also lets the user drag it around
     * the page area.
     */
    private FloatingActionButton addButton;

    // Web pages
    private NonSwipeableViewPager viewPager;
    /**
     * Holds the page layouts in the same order as webPages. closePage relies on this when it
     * removes the pager view at the model's list index.
     */
    private TabPagerAdapter pagerAdapter;

    // Navigation buttons
    private RecycleExceptionImageView bookmarkButton = null;
    private RecycleExceptionImageView favoriteButton = null;
    private RecycleExceptionImageView backButton = null;
    private RelativeLayout forwardButton2;
    private RecycleExceptionImageView lockButton = null;

    /**
     * Set in onCreateView and read from initViews onward, so no view code may run before
     * onCreateView.
     */
    private FragmentBrowserBinding binding;

    /**
     * Obtained in onViewCreated before initViews runs, because addPage inflates the tab and page
     * layouts with it.
     */
    private LayoutInflater inflater;

    /**
     * Open tabs in strip order. Each ID is unique because it comes from lastPageId.
     */
    private final ArrayList<WebPageInfo> webPages = new ArrayList<>();
    /**
     * Only ever incremented, in addPage, so IDs are never reused after a tab is closed and the
     * "tab" plus ID tags stay unique. For example, opening tabs 1, 2 and 3, closing 2 and opening
     * another gives it ID 4.
     */
    private int lastPageId = 0;
    /**
     * Stays 0 until the first addPage. Since IDs start at 1, getCurrentPageInfo returns null until
     * then.
     */
    private int currentPageId = 0;
    /**
     * Set in initViews to half of the screen's shorter side before the first addPage sizes a tab
     * with it. For example, a 1080 by 2340 screen gives 540.
     */
    private int tabWidth = 0;

    /**
     * Collects the child views of one inflated tab while addPage fills in its title, close tag and
     * typeface.
     */
    private static class TabViewHolder {
        RecycleExceptionImageView iconView;
        TextView titleView;
        ImageView closeView;
        TextView tabNumberView;
    }

    /**
     * Attached as the tag of each intro page view that GuidePagerAdapter creates.
     */
    private static class GuideImageHolder {
        ImageView imageView;
    }

    // Tutorial overlay controls
    private SmoothScrollViewPager introPager;
    /**
     * These controls are bound by child index in initIntroGuide and stay null once the tutorial
     * has been completed.
     */
    private ImageView introPrev;
    private ImageView introNext;
    private TextView introDone;
    private ImageView introIndicator;
    /**
     * One drawable resource per intro page. Its length of four sets GuidePagerAdapter's count and
     * has to agree with the clamp to 3 in moveIntroPage and with cases 0 to 3 in
     * updateIntroIndicator.
     */
    private final int[] guideImageIds = {
            2131231774,
            2131231775,
            2131231776,
            2131231777
    };

    /**
     * Filled from field 3 of the guide-info reply in showGuideIfNeeded and opened by onPositive
     * when the user accepts the guide dialog.
     */
    private String pendingUrl = "";

    /**
     * The last pattern isBlockedUrl matched. The warning is shown only when a different pattern
     * matches, so repeated checks on the same site warn once. Paths with no patterns or an invalid
     * URL reset it to "".
     */
    private String domainMatch = "";

    // Add button drag state
    private boolean tabDragging = false;
    /**
     * The finger's position inside the button at ACTION_DOWN. It is subtracted from the raw
     * coordinates while dragging so the button keeps the same grip point under the finger.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    /**
     * Raw screen position at ACTION_DOWN. It is used only to measure whether a move has passed the
     * 10-pixel drag threshold.
     */
    private float touchDownRawX;
    private float touchDownRawY;

    /**
     * Created at construction, before any view exists, and runs on the main looper. Its Javadoc
     * lists the message codes it handles.
     */
    private final UiHandler uiHandler = new UiHandler(this);

    /**
     * context comes from BaseFragment. The inflater must be set before initViews, because
     * initViews ends by calling addPage.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        initViews();
    }

    /**
     * The binding is inflated here and not attached to the container; onViewCreated then reads its
     * views.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentBrowserBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Pairs with registerBroadcastReceiver, which initViews calls on each view creation, so the
     * receiver is registered once per view.
     */
    @Override
    public void onDestroyView() {
        activity.unregisterReceiver(eventReceiver);
        super.onDestroyView();
    }

    /**
     * Initializes all views, registers the device with the server,
     * sets up broadcast receivers, and creates the initial browser tab.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Starts the advertising-ID fetch and the NEW_USER request. The reply arrives later in
        // onSuccess, onFailure or onError, so nothing below waits for it.
        registerDevice();
        registerBroadcastReceiver();

        // Add button (FAB)
        addButton = binding.addButton;
        // The touch listener returns false on down and up, so the ordinary click still fires.
        // onAddButtonClick checks tabDragging to ignore the click that ends a drag.
        addButton.setOnTouchListener(this::onAddButtonTouch);
        addButton.setOnClickListener(this::onAddButtonClick);
        // Shown by default. The webpage.addbtn.show broadcast re-reads the same preference later.
        final boolean showAddButton = PrefsHelper.getBooleanPref(
                context, "MovieBox",
                "WebPageAddShow", true);
        addButton.setVisibility(showAddButton ? View.VISIBLE : View.GONE);

        // Returns at once when the tutorial preference is false, so on later launches only the
        // browser is set up.
        initIntroGuide();

        // Tab scroller
        tabScroller = binding.tabScroller;
        tabScroller.setSmoothScrollingEnabled(true);
        tabContainer = binding.tabContainer;

        // View pager
        viewPager = binding.viewPager;
        // Empty until addPage appends the first page layout.
        pagerAdapter = new TabPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        bookmarkButton = binding.bookmarkButton;
        // No page exists yet, so getCurrentPageInfo returns null and this call and
        // updateFavoriteIcon leave the icons as laid out.
        updateBookmarkIcon();

        favoriteButton = binding.favoriteButton;
        updateFavoriteIcon();

        backButton = binding.backButton;
        forwardButton2 = binding.statusDownloadLayout;
        // With currentPageId still 0, this only sets the back icon and enables the download area;
        // the tab lookup finds nothing and returns.
        updateTabLoading(currentPageId, false);

        // Lock / blackout button
        lockButton = binding.lockButton;

        uiHandler.sendEmptyMessageDelayed(3, 300);

        final int[] screenSize = BitmapHelper.getScreenSize(context);
        // For example, 1080 by 2340 gives min 1080 / 2 = 540 pixels per tab.
        tabWidth = Math.min(screenSize[0], screenSize[1]) / 2;

        // A valid URL handed over to the application wins. Otherwise the DefaultUrl preference is
        // used, and it is replaced by the most recent history entry when that entry has a
        // non-empty URL.
        String url = MovieBoxApplication.getInstance().getPendingUrl();
        if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url)) {
            url = PrefsHelper.getStringPref(context,
                    "MovieBox",
                    "DefaultUrl",
                    "https://www.google.com");

            final HistoryEntity historyEntity = PlaylistStore
                    .getInstance(context).getWatchedRecentVisit();
            if (historyEntity != null
                    && !TextUtils.isEmpty(historyEntity.getUrl())) {
                url = historyEntity.getUrl();
            }
        }
        // Creates tab 1 and, through message 5, shows it.
        addPage(url);

        // Cleared so that loadStoredUrl in onResume does not open the same URL in a second tab.
        MovieBoxApplication.getInstance().setPendingUrl("");

        // All five layouts route to onClick, which tells them apart by view ID.
        binding.statusBackLayout.setOnClickListener(this);
        binding.statusForwardLayout.setOnClickListener(this);
        binding.statusDownloadLayout.setOnClickListener(this);
        binding.statusBookmarkLayout.setOnClickListener(this);
        binding.bottomDispLayout.setOnClickListener(this);
    }

    /**
     * Registers a broadcast receiver for all browser-related events.
     */
    private void registerBroadcastReceiver() {
        // One receiver handles every browser event; eventReceiver switches on these action
        // strings.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornelio.moviebox.browser.web");
        filter.addAction("com.lornelio.moviebox.browser.downloadable.url");
        filter.addAction("com.lornelio.moviebox.media.captured");
        filter.addAction("com.lornelio.moviebox.media.capture.failed");
        filter.addAction("com.lornelio.moviebox.fcm.token.changed");
        filter.addAction("com.lornelio.moviebox.banner.ad.loaded");
        filter.addAction("com.lornelio.moviebox.resumetimer.all.webview");
        filter.addAction("com.lornelio.moviebox.webpage.addbtn.show");
        // On Android 13 and later the receiver is not exported, so only this app can deliver these
        // actions. Older versions instead require senders to hold the permission that
        // AppUtils.receiverPermission returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(eventReceiver, filter, AppUtils.receiverPermission(activity), null);
        }
    }

    @Override
    public void onKeyBack(int keyCode, KeyEvent event) {
        // Enter refreshes the current tab's search text instead of reaching the base class; every
        // other key falls through to BaseFragment.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            final WebPageInfo webInfo = getCurrentPageInfo();
            if (webInfo != null) {
                webInfo.getPresenter().refreshSearchText();
            }
        } else {
            super.onKeyBack(keyCode, event);
        }
    }

    // ==========================================================================
    //  Intro guide (first-launch tutorial overlay)
    // ==========================================================================

    /**
     * Shows the intro guide if it has not been completed yet,
     * wiring up the prev/next/done controls and the page adapter.
     */
    private void initIntroGuide() {
        // The preference defaults to true, so the guide shows on every view creation until Done
        // sets it to false.
        if (!PrefsHelper.getBooleanPref(context,
                "MovieBox",
                "tutorial", true)) {
            return;
        }

        // The banner stays hidden during the tutorial. onResume shows it again only once the
        // tutorial preference is false.
        activity.setBannerVisible(false);
        MovieBoxApplication.getInstance().logEvent("tutorial_begin");

        // The overlay lives in MainActivity. The code depends on its child order: child 0 is the
        // pager and child 2 is the control bar, whose children 0 to 3 are prev, indicator, next
        // and done.
        final RelativeLayout rootLayout = MovieBoxApplication.getInstance().getMainActivity().rootLayout;

        rootLayout.setVisibility(View.VISIBLE);

        introPager = (SmoothScrollViewPager) rootLayout.getChildAt(0);

        final RelativeLayout controlBar = (RelativeLayout) rootLayout.getChildAt(2);
        introPrev = (ImageView) controlBar.getChildAt(0);
        introIndicator = (ImageView) controlBar.getChildAt(1);
        introNext = (ImageView) controlBar.getChildAt(2);
        introDone = (TextView) controlBar.getChildAt(3);

        introPrev.setOnClickListener(this::onIntroPrevClick);
        introNext.setOnClickListener(this::onIntroNextClick);
        introDone.setOnClickListener(this::onIntroDoneClick);

        final GuidePagerAdapter guideAdapter =
                new BrowserFragment.GuidePagerAdapter(context);
        introPager.setAdapter(guideAdapter);
        // The indicator is refreshed both when a page is selected and when scrolling settles, so
        // the buttons match the page that ends up showing.
        introPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateIntroIndicator(introPager.getCurrentItem());
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateIntroIndicator(position);
            }
        });
    }

    private void onIntroPrevClick(View v) {
        moveIntroPage(true);
    }

    private void onIntroNextClick(View v) {
        moveIntroPage(false);
    }

    /**
     * Setting the preference to false stops initIntroGuide from showing the guide again and lets
     * onResume manage the banner.
     */
    private void onIntroDoneClick(View v) {
        PrefsHelper.setBooleanPref(context,
                "MovieBox",
                "tutorial", false);
        MovieBoxApplication.getInstance().logEvent("tutorial_complete");
        MovieBoxApplication.getInstance().getMainActivity().rootLayout.setVisibility(View.GONE);
        activity.setBannerVisible(true);
    }

    /**
     * Moves the intro pager one page back or forward, clamped to its four pages.
     */
    private void moveIntroPage(final boolean previous) {
        // Clamps to the four pages: prev on page 0 stays on 0 and next on page 3 stays on 3.
        int currentItem = introPager.getCurrentItem();
        if (previous) {
            if (--currentItem < 0) {
                currentItem = 0;
            }
        } else if (++currentItem > 3) {
            currentItem = 3;
        }
        introPager.setCurrentItem(currentItem, true);
    }

    /**
     * Shows the controls and indicator image that belong to the given intro page.
     */
    private void updateIntroIndicator(final int position) {
        // Prev is hidden on the first page and Next gives way to Done on the last, so a page can
        // be left only through a control that exists for it.
        switch (position) {
            case 0:
                introPrev.setVisibility(View.GONE);
                introNext.setVisibility(View.VISIBLE);
                introDone.setVisibility(View.GONE);
                introIndicator.setImageResource(2131231779);
                break;
            case 1:
                introPrev.setVisibility(View.VISIBLE);
                introNext.setVisibility(View.VISIBLE);
                introDone.setVisibility(View.GONE);
                introIndicator.setImageResource(2131231780);
                break;
            case 2:
                introPrev.setVisibility(View.VISIBLE);
                introNext.setVisibility(View.VISIBLE);
                introDone.setVisibility(View.GONE);
                introIndicator.setImageResource(2131231781);
                break;
            case 3:
                introPrev.setVisibility(View.VISIBLE);
                introNext.setVisibility(View.GONE);
                introDone.setVisibility(View.VISIBLE);
                introIndicator.setImageResource(2131231782);
                break;
            default:
                break;
        }
    }

    // ==========================================================================
    //  Fragment lifecycle callbacks
    // ==========================================================================

    @Override
    public void onResume() {
        // Runs on every return to the fragment, not only the first.
        super.onResume();

        // Keeps MainActivity's tab selection in step with this browser screen.
        if (MovieBoxApplication.getInstance().getMainActivity() != null) {
            MovieBoxApplication.getInstance().getMainActivity().selectTab(MainActivity.TAB_TWO);
        }

        // The forced full-screen ad request is broadcast only when the custom_user_show_ad
        // preference is false, the server config enables it with a value above 0 and no ad-off
        // purchase is active.
        if (!PrefsHelper.getBooleanPref(context,
                "MovieBox",
                "custom_user_show_ad", false)) {
            final int adEnable = MovieBoxApplication.getInstance().getConfigInt(
                    "custom_user_ad_enable", 0);
            if (adEnable > 0 && !MovieBoxApplication.getInstance().isAdOffPurchased()) {
                final Intent showFullscreenIntent = new Intent("com.lornelio.moviebox.show.full.screen.ad");
                showFullscreenIntent.setPackage("com.lornelio.moviebox");
                showFullscreenIntent.putExtra("FullScreenAdForceShow", true);
                sendLocalBroadcast(showFullscreenIntent);
            }
        }

        // Hides the toolbar only while the browser tab is current in MainActivity.
        refreshBookmarkVisibility();

        // Only the current tab is resumed; updateTabLayout keeps the other tabs paused.
        final WebPageInfo webInfo = getCurrentPageInfo();
        if (webInfo != null) {
            webInfo.getPresenter().resumeView();
        }

        // Opens, in a new tab, any URL handed over while the fragment was paused.
        loadStoredUrl();
        // Once the tutorial is done, the banner follows the lock state: toggleBottomBar marks
        // lockButton as selected while the bottom panel is hidden.
        if (!PrefsHelper.getBooleanPref(context,
                "MovieBox",
                "tutorial", true)) {
            activity.setBannerVisible(!lockButton.isSelected());
        }
    }

    /**
     * Pauses only the current presenter, because the background tabs are already paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        final WebPageInfo webInfo = getCurrentPageInfo();
        if (webInfo != null) {
            webInfo.getPresenter().pauseView();
        }
    }

    /**
     * Hides the toolbar while the browser tab is the current main tab.
     */
    public void refreshBookmarkVisibility() {
        // Assumes the host activity is a MainActivity; the cast fails with any other host.
        final MainActivity mainActivity = (MainActivity) activity;
        if (mainActivity.getCurrentTab() != MainActivity.TAB_TWO) {
            return;
        }

        toolbar.setVisibility(View.GONE);
    }

    // ==========================================================================
    //  Web page management
    // ==========================================================================

    /**
     * Adds a new browser tab with the given URL and creates the corresponding
     * WebPageInfo model and views.
     */
    public void addPage(final String url) {
        // The new ID also becomes currentPageId below, so every new tab is opened in front.
        lastPageId++;

        // The title starts as a placeholder string resource until updatePageTitle replaces it.
        final WebPageInfo webPageInfo = new WebPageInfo(lastPageId,
                MovieBoxApplication.getInstance().getString(2131951954),
                url,
                null);
        webPages.add(webPageInfo);

        final RelativeLayout tabLayout = (RelativeLayout)
                inflater.inflate(2131558723, tabContainer, false);
        final TabViewHolder tabViewHolder = new TabViewHolder();
        tabViewHolder.iconView = tabLayout.findViewById(R.id.tabIcon);
        tabViewHolder.titleView = tabLayout.findViewById(R.id.tabTitle);
        tabViewHolder.closeView = tabLayout.findViewById(R.id.closeButton);
        tabViewHolder.tabNumberView = tabLayout.findViewById(R.id.tabNumber);
        tabViewHolder.tabNumberView.setTypeface(MainActivity.getIconTypeface(context));

        // Every other method finds this tab through the tag, and onTabClicked parses the ID back
        // with substring(3).
        tabLayout.setTag("tab" + lastPageId);
        final FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(tabWidth,
                        MovieBoxApplication.getInstance().getResources()
                                .getDimensionPixelSize(2131166428));
        // Offsets each tab by the current child count times tabWidth minus an overlap dimension.
        // For example, with a width of 540, an overlap of 60 and two existing tabs, the new tab
        // starts at 960.
        layoutParams.setMargins(tabContainer.getChildCount()
                * (tabWidth - MovieBoxApplication.getInstance().getResources()
                .getDimensionPixelSize(2131166431)), 0, 0, 0);
        tabLayout.setLayoutParams(layoutParams);
        tabContainer.addView(tabLayout);
        // The click handler reads the ID back from the tab's tag.
        tabLayout.setOnClickListener(view -> onTabClicked(tabLayout, view));

        tabViewHolder.titleView.setText(webPageInfo.getTitle());
        // The close view stores the page ID as an Integer, which onTabCloseClicked casts back.
        tabViewHolder.closeView.setTag(lastPageId);
        tabViewHolder.closeView.setOnClickListener(this::onTabCloseClicked);

        // tabContainer is passed only so the layout gets the right parameter type; the page layout
        // is not attached here but handed to the pager.
        final LinearLayout webPageLayout = (LinearLayout)
                inflater.inflate(2131558722, tabContainer, false);
        // The presenter receives this fragment so it can call back into methods such as
        // updatePageTitle, showDownloadToast and updateTabLoading.
        webPageInfo.setPresenter(new WebTabPresenter(
                getBaseActivity() == null ? context : getBaseActivity(),
                this,
                webPageLayout,
                lastPageId,
                url));

        // Appended at the end so the pager order stays the same as webPages.
        pagerAdapter.addViewToEnd(webPageLayout);
        pagerAdapter.notifyDataSetChanged();
        currentPageId = lastPageId;

        // The switch is deferred through message 5. switchToPage then uses whatever currentPageId
        // holds when the message runs.
        uiHandler.sendEmptyMessageDelayed(5, 200);
    }

    /**
     * Reflects only the current tab, because updateTabLoading changes pageLoading only for
     * currentPageId.
     */
    public boolean isLoading() {
        return pageLoading;
    }

    public boolean isBlockedUrl(final String url) {
        String pageUrl = "";

        // An empty URL counts as blocked before any pattern is looked at.
        if (TextUtils.isEmpty(url)) {
            return true;
        }

        // Filled by the GET_PROHIBIT_DOMAIN reply in onSuccess and cleared by onError.
        String extractor = MovieBoxApplication.getInstance().getDefaultExtractor();
        if (MovieBoxApplication.getInstance().isAutoRefresh()) {
            if (TextUtils.isEmpty(extractor)) {
                extractor = "(youtube)";
            } else {
                extractor += "\t(youtube)";
            }
        }
        // With no patterns at all every URL is allowed, even an invalid one.
        if (TextUtils.isEmpty(extractor)) {
            domainMatch = "";
            return false;
        } else {
            // A string made only of tabs splits into an empty array, which the next check treats
            // as having no patterns.
            final String[] domains = extractor.split("\t");
            if (domains.length == 0) {
                domainMatch = "";
                return false;
            } else {
                // The validity check comes only after patterns are known to exist.
                if (!URLUtil.isValidUrl(url)) {
                    domainMatch = "";
                    return true;
                }
                // The page URL is checked too, so a navigation away from a matched site is still
                // blocked while that site is showing.
                final WebPageInfo currentPage = getCurrentPageInfo();
                if (currentPage != null) {
                    pageUrl = currentPage.getPresenter().getUrlText();
                }

                // The first matching pattern decides the result; the rest are not tried.
                for (final String domain : domains) {
                    final Pattern pattern = Pattern.compile(domain);
                    if (pattern.matcher(pageUrl).find() || pattern.matcher(url).find()) {
                        // The message appears only when the matched pattern differs from the last
                        // one.
                        if (!domainMatch.equals(domain)) {
                            activity.showMessage(MovieBoxApplication.getInstance().getString(2131952055),
                                    MovieBoxApplication.getInstance().getString(2131952189),
                                    false);
                            domainMatch = domain;
                        }
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Replies are fields separated by three tabs. For NEW_USER the fields used are: 2 client ID, 3
     * page URL, 5 valid use time, 8 auto-refresh flag, 9 comma-separated prices, 10 license flag,
     * 11 JSON config and 12 ad-off flag.
     */
    @Override
    public void onSuccess(final String requestTag, final String responseMessage) {
        // Each request tag reads its own fields from this split, by index.
        final String[] params = responseMessage.split("\t\t\t");
        final JSONObject jsonConfig;

        switch (requestTag) {
            case "NEW_USER":
                // A malformed field in this block stops the remaining settings here, but the rest
                // of the NEW_USER handling still runs.
                try {
                    MovieBoxApplication.getInstance().setClientId(params[2]);
                    MovieBoxApplication.getInstance().setPageUrl(params[3]);
                    PrefsHelper.setIntPref(context, "MovieBox",
                            "validUseTime", Integer.parseInt(params[5]));
                    MovieBoxApplication.getInstance().setAutoRefresh(Integer.parseInt(params[8]) == 1);

                    // For example, "300,150" stores a product price of 300 and an ad-off price of
                    // 150.
                    final String[] prices = params[9].split(",");
                    PrefsHelper.setIntPref(context, "MovieBox",
                            "productPrice", Integer.parseInt(prices[0]));
                    PrefsHelper.setIntPref(context, "MovieBox",
                            "adOffPrice", Integer.parseInt(prices[1]));
                } catch (Exception e) {
                    Log.e("onSuccess", "Error: ", e);
                }

                // Runs before the server flags below are applied, so the server's license and
                // ad-off values override whatever was restored from local receipts.
                checkPurchases();

                // Field 10 is parsed outside the try block above.
                if (Integer.parseInt(params[10]) == 1) {
                    MovieBoxApplication.getInstance().setLicensePurchased(true);
                } else {
                    // A locally held license that the server no longer reports has its stored
                    // receipt cleared, so checkPurchases will not restore it next time.
                    if (MovieBoxApplication.getInstance().isLicensePurchased()) {
                        clearLicenseKeyPurchase();
                    }
                    MovieBoxApplication.getInstance().setLicensePurchased(false);
                }

                // Field 12 is the server's ad-off state; it overrides whatever checkPurchases
                // restored locally.
                if (Integer.parseInt(params[12]) == 1) {
                    MovieBoxApplication.getInstance().setAdOffPurchased(true);
                } else {
                    // A locally active ad-off purchase the server does not confirm is undone: the
                    // ad manager is re-initialised, consentManager.onDestroy is called and the
                    // stored receipt is cleared.
                    if (MovieBoxApplication.getInstance().isAdOffPurchased()) {
                        // reset ad off purchase
                        if (MovieBoxApplication.getInstance().updateManager != null) {
                            MovieBoxApplication.getInstance().updateManager.initialize2();
                        }

                        if (MovieBoxApplication.getInstance().consentManager != null) {
                            MovieBoxApplication.getInstance().consentManager.onDestroy();
                        }

                        PrefsHelper.setStringPref(context, "MovieBox",
                                "AdOffPurchase", "");
                    }
                    MovieBoxApplication.getInstance().setAdOffPurchased(false);
                }

                // Every key of the JSON object is merged into the application's shared config map,
                // which getConfigInt and getConfigString read later.
                try {
                    jsonConfig = new JSONObject(params[11]);

                    final Iterator<String> configKeys = jsonConfig.keys();
                    final Map<String, Object> configMap = MovieBoxApplication.getInstance().getConfigMap();

                    String strKey;
                    while (configKeys.hasNext()) {
                        strKey = configKeys.next();
                        configMap.put(strKey, jsonConfig.get(strKey));
                        // These three keys are also saved as int preferences, so they outlast the
                        // in-memory map.
                        if (strKey.equalsIgnoreCase("video_ad_play_period")
                                || strKey.equalsIgnoreCase("video_ad_play_count")
                                || strKey.equalsIgnoreCase("open_ad_interval")) {
                            final int nConfig = jsonConfig.getInt(strKey);
                            PrefsHelper.setIntPref(MovieBoxApplication.getInstance(), "MovieBox",
                                    strKey, nConfig);
                        }

                        // The region home URL is adopted only the first time, while its preference
                        // is still empty, and only when the server value is non-empty.
                        if (strKey.equalsIgnoreCase("africa_region_home_url")) {
                            final String prevDefaultUrl = PrefsHelper.getStringPref(context,
                                    "MovieBox",
                                    strKey,
                                    "");
                            // Once adopted, the URL becomes DefaultUrl and is loaded into the
                            // current tab through the browser.web broadcast that eventReceiver
                            // handles.
                            if (TextUtils.isEmpty(prevDefaultUrl) && !TextUtils.isEmpty(jsonConfig.getString(strKey))) {
                                final String newDefaultUrl = jsonConfig.getString(strKey);
                                PrefsHelper.setStringPref(context, "MovieBox",
                                        strKey, newDefaultUrl);
                                PrefsHelper.setStringPref(context, "MovieBox",
                                        "DefaultUrl", newDefaultUrl);
                                final Intent loadIntent = new Intent();
                                loadIntent.setAction("com.lornelio.moviebox.browser.web");
                                loadIntent.putExtra("url", newDefaultUrl);
                                sendLocalBroadcast(loadIntent);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("onSuccess", "Error: ", e);
                }

                // The update dialog appears only while debugMode is false. Setting debugMode
                // afterwards keeps later NEW_USER replies in the same app instance from showing it
                // again; otherwise the guide check runs instead.
                if (MovieBoxApplication.getInstance().getConfigInt("need_update", 0) == 1
                        && !MovieBoxApplication.getInstance().debugMode) {
                    showNewVersionDialog(true);
                    MovieBoxApplication.getInstance().debugMode = true;
                } else {
                    showGuideIfNeeded();
                }

                // These refreshes run after the config map has been merged, so they see the new
                // values.
                MovieBoxApplication.getInstance().updateAgentStringList();
                MovieBoxApplication.getInstance().updateJavaScriptList();
                MovieBoxApplication.getInstance().updateContentTypeList();
                MovieBoxApplication.getInstance().updateSupportExtract();

                // Each request below answers asynchronously: the token goes to registPushToken,
                // and the two fetches come back as GET_PROHIBIT_DOMAIN and GET_PATTERN in
                // onSuccess.
                fetchFcmToken();

                fetchSecondaryConfig();
                fetchPrimaryConfig();

                // The bookmark upload is answered as SYNC_BOOKMARK, which applyAccountInfo
                // handles.
                fetchAccountInfo();
                restorePurchases();

                // The user info is sent only when the server config asks for it, and syncUserInfo
                // skips it again when nothing has changed.
                if (MovieBoxApplication.getInstance().getConfigInt("set_user_info", 0) == 1) {
                    syncUserInfo();
                }

                // When a user-agent string is set and the web view is disabled, the string is
                // opened as a page: a value ending in "target=_external" goes to an outside app
                // and anything else to NotificationWebviewActivity.
                if (!TextUtils.isEmpty(MovieBoxApplication.getInstance().getUserAgent())
                        && !MovieBoxApplication.getInstance().isWebViewEnabled()) {
                    if (MovieBoxApplication.getInstance().getUserAgent().endsWith("target=_external")) {
                        AppUtils.openExternalUrl(context,
                                MovieBoxApplication.getInstance().getUserAgent());
                    } else {
                        final Intent notificationWebView = new Intent(context,
                                NotificationWebviewActivity.class);
                        notificationWebView.putExtra("WebViewUrl",
                                MovieBoxApplication.getInstance().getUserAgent());
                        startActivity(notificationWebView);
                    }
                }

                // The Twitter SDK is initialised when at least one of the two keys is non-empty,
                // with debug logging at level 3.
                final String apiKey = MovieBoxApplication.getInstance().getConfigString("twit_api_key", "");
                final String apiSecret = MovieBoxApplication.getInstance().getConfigString("twit_api_secret", "");
                if (!TextUtils.isEmpty(apiKey) || !TextUtils.isEmpty(apiSecret)) {
                    final TwitterConfig.Builder builder =
                            new TwitterConfig.Builder(MovieBoxApplication.getInstance())
                                    .logger(new DefaultLogger(3))
                                    .twitterAuthConfig(new TwitterAuthConfig(apiKey, apiSecret))
                                    .debug(true);
                    Twitter.initialize(builder.build());
                }

                // Tells other components that registration succeeded; this broadcast is sent only
                // on the NEW_USER success path.
                final Intent registerSuccessIntent = new Intent();
                registerSuccessIntent.setAction("com.lornelio.moviebox.device.regist.success");
                sendLocalBroadcast(registerSuccessIntent);
                break;
            // Only status "3" with at least five fields carries a revision in field 3 and bookmark
            // data in field 4.
            case "SYNC_BOOKMARK":
                if ("3".equals(params[2]) && params.length >= 5) {
                    applyAccountInfo(params[3], params[4]);
                }
                break;
            // Any non-zero value in field 2 shows the update dialog.
            case "VERSION_CHECK":
                showNewVersionDialog(Integer.parseInt(params[2]) != 0);
                break;
            // Field 2 becomes the tab-separated pattern list that isBlockedUrl splits.
            case "GET_PROHIBIT_DOMAIN":
                MovieBoxApplication.getInstance().setDefaultExtractor(params[2]);
                break;
            // Field 2 is passed whole to updatePatternInfo.
            case "GET_PATTERN":
                MovieBoxApplication.getInstance().updatePatternInfo(params[2]);
                break;
            default:
                break;
        }
    }

    /**
     * The history visit is posted as message 6, so it is recorded on the main looper after this
     * method returns, while the tab title is updated at once.
     */
    public void updatePageTitle(final int webTabId, final String title, final String pageUrl) {
        final Message msg = new Message();
        msg.what = 6;
        final Bundle bundle = new Bundle();
        bundle.putString("url", pageUrl);
        bundle.putString("title", title);
        msg.setData(bundle);
        uiHandler.sendMessage(msg);

        // The webPages scan only confirms that the ID is still open before the tab view is looked
        // up by its tag.
        for (int i = 0; i < webPages.size(); i++) {
            final WebPageInfo webPageInfo = webPages.get(i);
            if (webPageInfo.getId() == webTabId) {
                final View tabView = tabContainer.findViewWithTag("tab" + webTabId);
                if (tabView != null) {
                    final TextView titleView = tabView.findViewById(R.id.tabTitle);
                    titleView.setText(title);
                }
                break;
            }
        }
    }

    /**
     * An inner class, so it reads the fragment's guideImageIds. Its inflater comes from the
     * fragment's context, not from the context passed in.
     */
    private class GuidePagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;

        GuidePagerAdapter(Context context) {
            this.context = context;
            this.inflater =
                    (LayoutInflater) BrowserFragment.this.
                            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return guideImageIds.length;
        }

        /**
         * Each page is inflated fresh, tagged with its holder and inserted at child index 0.
         * isViewFromObject matches by identity because the view itself is the page key.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            final View view = this.inflater.
                    inflate(2131558720, container, false);

            final GuideImageHolder guideImageHolder = new GuideImageHolder();
            guideImageHolder.imageView = view.findViewById(R.id.guideImageView);

            view.setTag(guideImageHolder);

            guideImageHolder.imageView.setImageResource(guideImageIds[position]);

            // add view to the ViewPager
            container.addView(view, 0);

            // The returned view is the key that destroyItem later removes.
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) (object));
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    }

    /**
     * Exports bookmarks off the main thread and uploads them with the current revision. The weak
     * reference lets a destroyed fragment be collected; if it is gone, or the export is empty,
     * nothing is sent.
     */
    private static class AccountSyncTask extends AsyncTask<Void, Void, String> {
        WeakReference<BrowserFragment> fragmentWeakReference;

        AccountSyncTask(BrowserFragment fragment) {
            this.fragmentWeakReference = new WeakReference<>(fragment);
        }

        /**
         * Runs on a background thread, so it touches only the database singleton.
         */
        @Override
        protected String doInBackground(Void[] params) {
            return PlaylistStore.getInstance(
                    MovieBoxApplication.getInstance()).exportBookmarks();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the main thread, where ServerApi is created with the fragment as the callback
         * for the SYNC_BOOKMARK reply.
         */
        @Override
        protected void onPostExecute(final String bookmarkData) {
            if (TextUtils.isEmpty(bookmarkData)) {
                return;
            }

            final BrowserFragment fragment = this.fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }

            // The stored revision goes along with the data, and the server's reply sets the new
            // revision through applyAccountInfo.
            final int accountInfoId = MovieBoxApplication.getInstance().getBookmarkRevision();
            new ServerApi(MovieBoxApplication.getInstance(), fragment).syncBookmark(
                    bookmarkData, String.valueOf(accountInfoId));

            super.onPostExecute(bookmarkData);
        }
    }

    /**
     * Called when media detection on a page finishes. The dialog or toast appears only for the
     * current tab, while the browser is the main tab and the activity is resumed, but the tab mark
     * below is set whatever okToDownload is.
     */
    public void showDownloadToast(final int pageId, final boolean okToDownload) {

        // The banner refresh is delayed 200 ms and runs on every call.
        uiHandler.postDelayed(this::refreshBannerAd, 200);

        final int currentTab = MovieBoxApplication.getInstance().getMainActivity().getCurrentTab();
        // A background tab gets only the mark, with no dialog or toast.
        if (currentTab == MainActivity.TAB_TWO && pageId == currentPageId && activity.isResumed) {
            try {
                if (okToDownload) {
                    uiHandler.postDelayed(this::showDownloadConfirmDialog, 200);
                } else {
                    AppUtils.showToast(context,
                            MovieBoxApplication.getInstance().getString(2131952177), Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                Log.e("showDownloadToast", "Error: ", e);
            }
        }

        // updateTabLoading clears this mark when the tab next reports that it is not loading.
        for (int i = 0; i < webPages.size(); i++) {
            final WebPageInfo webPageInfo = webPages.get(i);
            if (webPageInfo.getId() == pageId) {
                final View tabView = tabContainer.findViewWithTag("tab" + pageId);
                if (tabView != null) {
                    // Icon-font glyph that marks the tab as having downloadable media
                    final TextView tabNumView = tabView.findViewById(R.id.tabNumber);
                    tabNumView.setText("\ue90e");
                }
                break;
            }
        }
    }

    /**
     * A method reference target, so it can be posted to the handler.
     */
    private void refreshBannerAd() {
        activity.updateBannerContainer();
    }

    /**
     * Receives the entry the user picked in ContentOptionsDialog. For dialog type 11, the generic
     * URL dialog, the position is ignored and the current URL is reloaded; every other type goes
     * on to the license gate with the chosen position.
     */
    @Override
    public void onActionSelected(final int position, final String fileName) {
        activity.dismissProgressDialog();

        // pendingDialogType was set by showDownloadConfirmDialog when it built the dialog.
        if (pendingDialogType == 11) {
            final WebPageInfo webPageInfo = getCurrentPageInfo();
            if (webPageInfo != null
                    && webPageInfo.getPresenter().loadUrl(currentPageId,
                    webPageInfo.getPresenter().getUrlText())) {

                final AdManager adManager = MovieBoxApplication.getInstance().updateManager;
                if (adManager != null) {
                    adManager.reloadInterstitial();
                }

                activity.showLoading();
            }
            return;
        }
        // The chosen index flows unchanged through the gate to handleDownloadRequest.
        maybeShowAdOffDialog(position);
    }

    /**
     * When there is no license and the trial has expired, a dialog offers a purchase, or an ad
     * when one is ready. Cancelling plays the ad and starts the download when it finishes;
     * cancelling with no ad ready does nothing. Otherwise the download starts at once.
     */
    private void maybeShowAdOffDialog(final int actionType) {
        // Both conditions must hold for the gate to appear.
        if (!MovieBoxApplication.getInstance().isLicensePurchased() &&
                MovieBoxApplication.getInstance().isTrialExpired()) {
            activity.showCustomDialog(MovieBoxApplication.getInstance().getString(2131952332),
                    MovieBoxApplication.getInstance().getString(2131952333),
                    MovieBoxApplication.getInstance().getString(2131952325),
                    MovieBoxApplication.getInstance().getString(2131951956),
                    ResourcesCompat.getColor(getResources(),
                            2131099900, MovieBoxApplication.getInstance().getTheme()),
                    ResourcesCompat.getColor(getResources(),
                            2131100558, MovieBoxApplication.getInstance().getTheme()),
                    true,
                    MovieBoxApplication.getInstance().updateManager != null
                            && MovieBoxApplication.getInstance().updateManager.isAdReady(),
                    new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            BrowserFragment.this.activity.runOnUiThread(() -> openPurchases());
                        }

                        // The download continues only from the ad player's listener, so it waits
                        // until the ad has been shown.
                        @Override
                        public void onCancel() {
                            if (MovieBoxApplication.getInstance().updateManager != null
                                    && MovieBoxApplication.getInstance().updateManager.isAdReady()) {

                                MovieBoxApplication.getInstance().updateManager.setPlayerListener(
                                        () -> handleDownloadRequest(actionType));
                                MovieBoxApplication.getInstance().updateManager.showAdNow();
                            }
                        }
                    });
            return;
        }
        handleDownloadRequest(actionType);
    }

    /**
     * Opens the purchase screen with argument 0.
     */
    private void openPurchases() {
        activity.openPurchaseActivity(0);
    }

    /**
     * Only the guide dialog names this fragment as its listener, so Positive opens the guide's
     * link.
     */
    @Override
    public void onPositive(final int position) {
        activity.dismissOptionDialog();
        openPendingUrl();
    }

    @Override
    public void onNegative(final int position) {
        activity.dismissOptionDialog();
    }

    /**
     * A NEW_USER failure retries registration 5 seconds later through message 4; each failed retry
     * schedules the next one.
     */
    @Override
    public void onFailure(final String requestTag) {
        if (requestTag.equals("NEW_USER")) {
            uiHandler.sendEmptyMessageDelayed(4, 5000);
        }
    }

    /**
     * Builds a DownloadingGroupEntity from the current tab's detection result. position chooses a
     * video in multi-stream mode or a stream quality otherwise.
     */
    private void startDownload(final int position) {
        String url;
        final ArrayList<Header> requestHeaders;

        String title;
        final String fileName;
        final String thumbnail;
        final String pageUrl;
        final long length;
        DownloadingGroupEntity downloadingGroupEntity;
        DownloadingItemEntity downloadingItemEntity;

        final ArrayList<String> streamInfos;

        // Without a current tab nothing is downloaded.
        final WebPageInfo webPageInfo = getCurrentPageInfo();
        if (webPageInfo == null) {
            return;
        }

        // In multi-stream mode an out-of-range position falls back to the first video rather than
        // failing.
        if (webPageInfo.getPresenter().isMultiStreamPending()) {
            final ClaVideoInfo videoInfo;

            if (webPageInfo.getPresenter().getVideoInfos().size() > position) {
                videoInfo = webPageInfo.getPresenter().getVideoInfos().get(position);
            } else {
                videoInfo = webPageInfo.getPresenter().getVideoInfos().get(0);
            }

            // The value read through getUserAgent is used as the source URL, and the page's URL
            // text replaces it when it is empty.
            url = videoInfo.getUserAgent();
            if (TextUtils.isEmpty(url)) {
                url = webPageInfo.getPresenter().getUrlText();
            }
            title = videoInfo.getTitle();
            requestHeaders = videoInfo.getHeaders();
            streamInfos = new ArrayList<>(videoInfo.getUrls());
            // The first stream URL serves as the duplicate key checked below.
            fileName = streamInfos.get(0);
            length = videoInfo.getDuration();
            thumbnail = "";
            pageUrl = "";
        } else if (webPageInfo.getPresenter().getDownloadInfo() == null) {
            return;
        } else {
            // In single-video mode the stream at position supplies the mirror URLs, and its getUrl
            // field holds the length as a number string.
            url = webPageInfo.getPresenter().getUrlText();
            title = webPageInfo.getPresenter().getDownloadInfo().getTitle();
            final StreamInfo thumbnailStreamInfo = webPageInfo.getPresenter().getDownloadInfo().getStreamInfos().get(position);
            requestHeaders = webPageInfo.getPresenter().getDownloadInfo().getHeaders();
            streamInfos = new ArrayList<>(thumbnailStreamInfo.getMirrorUrls());
            fileName = thumbnailStreamInfo.getMirrorUrls().get(0);
            // An empty value gives a length of 0; for example, "1048576" gives 1048576.
            length = !TextUtils.isEmpty(thumbnailStreamInfo.getUrl())
                    ? Long.parseLong(thumbnailStreamInfo.getUrl()) : 0L;
            // The description here is stored as the thumbnail below.
            thumbnail = webPageInfo.getPresenter().getDownloadInfo().getDescription();
            pageUrl = webPageInfo.getPresenter().getDownloadInfo().getUrl();
        }

        // The same first URL already downloading shows a message and stops before anything is
        // saved.
        if (PlaylistStore.getInstance(context)
                .isUrlDownloading(fileName)) {
            activity.showMessage(MovieBoxApplication.getInstance().getString(2131951955),
                    MovieBoxApplication.getInstance().getString(2131952166),
                    false);
            return;
        }

        // The group's setters are filled as follows: title into setUrl, length into setTotalSize
        // and source URL into setLabel. Readers of the entity depend on this mapping.
        downloadingGroupEntity = new DownloadingGroupEntity();
        downloadingGroupEntity.setUrl(title);
        downloadingGroupEntity.setTotalSize(length);
        downloadingGroupEntity.setLabel(url);
        downloadingGroupEntity.setStatus(0);
        downloadingGroupEntity.setProgress(0.0f);

        // The thumbnail follows the same fallback to video 0 as the URL choice above.
        if (webPageInfo.getPresenter().isMultiStreamPending()) { // every videoinfo's thumbnail
            if (webPageInfo.getPresenter().getVideoInfos().size() > position) {
                downloadingGroupEntity.setSavePath(
                        webPageInfo.getPresenter().getVideoInfos().get(position).getThumbnail());
            } else {
                downloadingGroupEntity.setSavePath(
                        webPageInfo.getPresenter().getVideoInfos().get(0).getThumbnail());
            }
        } else {
            // In single-video mode the download info's URL goes to setFolder and the description
            // to setSavePath.
            downloadingGroupEntity.setFolder(pageUrl);
            downloadingGroupEntity.setSavePath(thumbnail);
        }

        // One item per stream URL. Indexes are 1-based and every counter starts at zero or empty.
        downloadingGroupEntity.setTagNames(streamInfos);
        final ArrayList<DownloadingItemEntity> downloadingItemEntities = new ArrayList<>();
        for (int i = 0; i < streamInfos.size(); i++) {
            downloadingItemEntity = new DownloadingItemEntity();
            downloadingItemEntity.setIndex(i + 1);
            downloadingItemEntity.setRetryCount(0);
            downloadingItemEntity.setRatio(0.0f);
            downloadingItemEntity.setLength(0L);
            downloadingItemEntity.setLocalPath("");
            downloadingItemEntity.setHash("");
            downloadingItemEntity.setSpeed(0.0f);
            downloadingItemEntity.setThumbnailUrl("");
            downloadingItemEntity.setSourceUrl(streamInfos.get(i));
            downloadingItemEntity.setLabels(new ArrayList<>());
            downloadingItemEntity.setMimeType("");
            downloadingItemEntity.setRemark("");
            downloadingItemEntities.add(downloadingItemEntity);
        }
        // The request headers travel with the group so the downloader can reuse them.
        downloadingGroupEntity.setExtras(requestHeaders);
        downloadingGroupEntity.setItems(downloadingItemEntities);
        // By default the entity is handed to BrowserFileSaveActivity to be renamed and saved;
        // otherwise it is stored and queued here under a sanitised, unique title.
        if (PrefsHelper.getBooleanPref(context, "MovieBox",
                "DownloadFileRename", true)) {
            final Intent downloadFileRenameIntent = new Intent(context, BrowserFileSaveActivity.class);
            downloadFileRenameIntent.putExtra("download_info", downloadingGroupEntity);
            context.startActivity(downloadFileRenameIntent);
        } else {
            // make unique title
            title = StorageHelper.getInstance(context).sanitizeFileName(title);
            // The unique title is written back through setUrl, which holds the title in this
            // entity.
            title = PlaylistStore.
                    getInstance(context).getUniqueTitle(0, title);
            downloadingGroupEntity.setUrl(title);

            AppUtils.showToast(context,
                    MovieBoxApplication.getInstance().getString(2131952200),
                    Toast.LENGTH_SHORT);
            // Save info of downloading
            PlaylistStore.getInstance(context)
                    .addDownloadingGroup(downloadingGroupEntity);

            // When the download service is not running, the group is only stored, not queued.
            final ClaDownloadTaskManager downloadService = MainActivity.downloadService;
            if (downloadService != null) {
                downloadService.enqueue(downloadingGroupEntity);
            }

            // Asks the app to refresh the download badge.
            final Intent badgeIntent = new Intent("com.lornelio.moviebox.media.download.setbadge");
            badgeIntent.setPackage("com.lornelio.moviebox");
            sendLocalBroadcast(badgeIntent);
        }
    }

    /**
     * Views are matched by ID because one listener serves all five bottom-bar layouts.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.statusBackLayout) {
            onBackClick();
        } else if (view.getId() == R.id.statusForwardLayout) {
            onForwardClick();
        } else if (view.getId() == R.id.statusDownloadLayout) {
            showDownloadConfirmDialog();
        } else if (view.getId() == R.id.statusBookmarkLayout) {
            openBookmarks();
        } else if (view.getId() == R.id.bottomDispLayout) {
            toggleBottomBar();
        }
    }

    /**
     * Any exception thrown while requesting the token is swallowed, so registration carries on
     * without push.
     */
    private void fetchFcmToken() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onFcmTokenComplete);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a successful, non-empty token is sent to the server.
     */
    private void onFcmTokenComplete(@NonNull Task<String> tokenTask) {
        if (tokenTask.isSuccessful()) {
            String token = tokenTask.getResult();
            if (!TextUtils.isEmpty(token)) {
                new ServerApi(context, this).registPushToken(token);
            }
        }
    }

    /**
     * Its reply comes back as GET_PATTERN in onSuccess.
     */
    private void fetchPrimaryConfig() {
        ServerApi serverApi = new ServerApi(context, this);
        serverApi.getPattern();
    }

    /**
     * Its reply comes back as GET_PROHIBIT_DOMAIN in onSuccess or onError.
     */
    private void fetchSecondaryConfig() {
        new ServerApi(context, this).getProhibitDomain();
    }

    /**
     * Public so other code can trigger a bookmark upload.
     */
    public void fetchAccountInfo() {
        AppUtils.executeTask(new AccountSyncTask(this), new Void[0]);
    }

    /**
     * Uploads the accounts JSON only when its lowercase MD5 differs from the stored one. The new
     * hash is stored before the request, so a failed upload is not retried until the data changes.
     */
    private void syncUserInfo() {
        final String prevCrc = PrefsHelper.getStringPref(context,
                "MovieBox",
                "user_info", "");
        final String userInfo = MovieBoxApplication.getInstance().getAccountsJson();
        if (!TextUtils.isEmpty(userInfo)) {
            // For example, the same accounts JSON on the next launch gives the same hash, so no
            // request is sent.
            final String newCrc = AppUtils.md5(userInfo).toLowerCase();
            if (!prevCrc.equalsIgnoreCase(newCrc)) {
                PrefsHelper.setStringPref(context,
                        "MovieBox",
                        "user_info", newCrc);
                final ServerApi serverApi = new ServerApi(context, this);
                serverApi.setUserInfo(userInfo);
            }
        }
    }

    /**
     * The revision must be a decimal string; the server's bookmark data then replaces the local
     * set through importBookmarks.
     */
    private void applyAccountInfo(final String revision, final String bookmarks) {
        MovieBoxApplication.getInstance().setBookmarkRevision(Integer.parseInt(revision));
        PlaylistStore.getInstance(context).importBookmarks(bookmarks);
    }

    /**
     * Message codes: 1 register push token, 2 keep the add button inside the page,
     * 4 retry device registration, 5 show the current tab, 6 record a history visit,
     * 7 start a download, 8 trim the watch history.
     */
    private static class UiHandler extends Handler {
        /**
         * A weak reference so that pending delayed messages do not keep a destroyed fragment
         * alive.
         */
        private final WeakReference<BrowserFragment> hostRef;

        /**
         * Bound to the main looper, so every case below runs on the UI thread.
         */
        UiHandler(BrowserFragment fragment) {
            super(Looper.getMainLooper());
            this.hostRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Messages that arrive after the fragment has been collected are dropped.
            final BrowserFragment nodeHost = this.hostRef.get();
            if (nodeHost == null) {
                return;
            }

            // Only message 6 reads the bundle.
            final Bundle data = msg.getData();
            switch (msg.what) {
                case 1: {
                    // The token is carried in obj.
                    final String fcmToken = String.valueOf(msg.obj);
                    new ServerApi(nodeHost.context, nodeHost).registPushToken(fcmToken);
                }
                break;
                // Pulls the add button back inside the page area: if its top margin passes the
                // pager height plus the tab height minus its own height, it moves to that limit
                // minus 10. For example, pager 1500, tab 100 and button 150 give a limit of 1450,
                // so a margin of 1600 becomes 1440.
                case 2: {
                    final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                            nodeHost.addButton.getLayoutParams();

                    // A height of 20 or less means the pager has not been laid out yet, so nothing
                    // moves.
                    if (nodeHost.viewPager.getHeight() > 20) {
                        if (layoutParams.topMargin
                                > nodeHost.viewPager.getHeight() +
                                MovieBoxApplication.getInstance().getResources().getDimensionPixelSize(
                                        2131166428)
                                - nodeHost.addButton.getHeight()) {
                            layoutParams.gravity = Gravity.START | Gravity.TOP;
                            layoutParams.topMargin =
                                    nodeHost.viewPager.getHeight() +
                                            MovieBoxApplication.getInstance().getResources().getDimensionPixelSize(
                                                    2131166428)
                                            - nodeHost.addButton.getHeight() - 10;
                            nodeHost.addButton.setLayoutParams(layoutParams);
                        }
                    }
                    break;
                }
                // Retries device registration; each failure schedules another retry 5 seconds
                // later.
                case 4:
                    nodeHost.registerDevice();
                    break;
                // Reads currentPageId when the message runs, not when it was sent.
                case 5:
                    nodeHost.switchToPage(nodeHost.currentPageId);
                    break;
                // Message 6 without a bundle is dropped.
                case 6:
                    if (data == null) {
                        return;
                    }
                    PlaylistStore.getInstance(nodeHost.context).recordVisit(
                            data.getString("url"),
                            data.getString("title"));
                    break;
                // arg1 carries the stream index chosen in handleDownloadRequest.
                case 7:
                    nodeHost.startDownload(msg.arg1);
                    break;
                // Trims the stored visit history.
                case 8:
                    PlaylistStore.getInstance(MovieBoxApplication.getInstance()).trimVisitHistoryData();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * NEW_USER errors retry exactly like onFailure.
     */
    @Override
    public void onError(String requestTag, int errorCode) {
        if (requestTag.equals("NEW_USER")) {
            uiHandler.sendEmptyMessageDelayed(4, 5000);
            return;
        }
        // Error code 9 for the pattern request clears the patterns, so isBlockedUrl then allows
        // every URL.
        if (requestTag.equals("GET_PROHIBIT_DOMAIN") && errorCode == 9) {
            MovieBoxApplication.getInstance().setDefaultExtractor("");
        }
    }

    /**
     * Nothing happens when the guide reply left no link.
     */
    private void openPendingUrl() {
        if (TextUtils.isEmpty(pendingUrl)) {
            return;
        }

        FileIntents.openUrl(context, pendingUrl);
    }

    /**
     * Clearing the receipt stops checkPurchases from restoring the license on the next NEW_USER
     * reply.
     */
    private void clearLicenseKeyPurchase() {
        PrefsHelper.setStringPref(context,
                "MovieBox",
                "LicenseKeyPurchase", "");
    }

    /**
     * Re-validates in-app purchases from locally stored
     * receipt data if present.
     */
    private void restorePurchases() {
        // Each product is revalidated only when both its receipt and its signature are stored. The
        // restore flag passes through to validatePurchase.
        final String adOffReceipt = PrefsHelper.getStringPref(context,
                "MovieBox",
                "purchase_adoff_receipt", "");
        final String adOffSignature = PrefsHelper.getStringPref(context,
                "MovieBox",
                "purchase_adoff_signature", "");
        final boolean adOffAutoRestore = PrefsHelper.getBooleanPref(context,
                "MovieBox",
                "purchase_adoff_restore", false);
        if (!TextUtils.isEmpty(adOffReceipt) && !TextUtils.isEmpty(adOffSignature)) {
            activity.validatePurchase("moviebox_ad_off", adOffReceipt, adOffSignature, adOffAutoRestore);
        }

        final String licenseReceipt = PrefsHelper.getStringPref(context,
                "MovieBox",
                "purchase_period_receipt", "");
        final String licenseSignature = PrefsHelper.getStringPref(context,
                "MovieBox",
                "purchase_period_signature", "");
        final boolean licenseAutoRestore = PrefsHelper.getBooleanPref(context,
                "MovieBox",
                "purchase_period_restore", false);
        if (!TextUtils.isEmpty(licenseReceipt) && !TextUtils.isEmpty(licenseSignature)) {
            activity.validatePurchase("moviebox_license_key", licenseReceipt, licenseSignature, licenseAutoRestore);
        }
    }

    /**
     * Shows the back-navigation icon state of the current page.
     */
    public void updateBookmarkIcon() {
        // bookmarkButton shows whether the current page can go back, using one of two drawable
        // resources.
        final WebPageInfo webPageInfo = getCurrentPageInfo();
        if (webPageInfo != null) {
            if (webPageInfo.getPresenter().canGoBack()) {
                bookmarkButton.setImageResource(2131231254);
            } else {
                bookmarkButton.setImageResource(2131231253);
            }
        }
    }

    /**
     * Shows the forward-navigation icon state of the current page.
     */
    public void updateFavoriteIcon() {
        // favoriteButton shows whether the current page can go forward, using one of two drawable
        // resources.
        final WebPageInfo webPageInfo = getCurrentPageInfo();
        if (webPageInfo != null) {
            if (webPageInfo.getPresenter().canGoForward()) {
                favoriteButton.setImageResource(2131231260);
            } else {
                favoriteButton.setImageResource(2131231259);
            }
        }
    }

    /**
     * Tracks the loading state of the current tab and clears the
     * downloadable-media mark of a tab that is not loading.
     */
    public void updateTabLoading(final int tabId, final boolean pageLoadingState) {

        // Runs on every call, whatever the state; the download area is enabled each time.
        backButton.setImageResource(2131231258);
        forwardButton2.setEnabled(true);

        // A tab that is not loading loses its media mark. Only the current tab changes
        // pageLoading, so isLoading always describes the visible tab.
        if (!pageLoadingState) {

            if (tabId == currentPageId) {
                pageLoading = false;
            }
            View tabView = null;
            for (int i = 0; i < webPages.size(); i++) {
                if (webPages.get(i).getId() == tabId) {
                    tabView = tabContainer.findViewWithTag("tab" + tabId);
                    break;
                }
            }
            if (tabView == null) {
                return;
            }

            final TextView tabNumView = tabView.findViewById(R.id.tabNumber);
            tabNumView.setText("");
        } else if (tabId == currentPageId) {
            pageLoading = true;
        }
    }

    /**
     * After any back step, the loading state and both navigation icons are refreshed from the
     * presenter.
     */
    public void onBackClick() {
        final WebPageInfo webPageInfo = getCurrentPageInfo();
        if (webPageInfo != null) {
            if (webPageInfo.getPresenter().canGoBack()) {
                webPageInfo.getPresenter().goBack();
            }
            updateTabLoading(currentPageId, false);

            webPageInfo.getPresenter().getWebController().getWebView().evaluateJavascript("", null);
            updateBookmarkIcon();
            updateFavoriteIcon();
        }
    }

    public void onForwardClick() {
        final WebPageInfo webPageInfo = getCurrentPageInfo();
        if (webPageInfo != null) {
            if (webPageInfo.getPresenter().canGoForward()) {
                webPageInfo.getPresenter().goForward();
            }
            updateTabLoading(currentPageId, false);
            webPageInfo.getPresenter().getWebController().getWebView().evaluateJavascript("", null);
            updateBookmarkIcon();
            updateFavoriteIcon();
        }
    }

    /**
     * Opens the bookmarks activity.
     */
    private void openBookmarks() {
        final Intent bookmarksIntent = new Intent(context, BookmarkActivity.class);
        startActivity(bookmarksIntent);
    }

    /**
     * Shows an update dialog that opens the app store when a new version is available.
     *
     * @param hasNewVersion whether a new version is available
     */
    private void showNewVersionDialog(final boolean hasNewVersion) {

        // A false value skips the dialog entirely.
        if (!hasNewVersion) {
            return;
        }
        activity.showConfirmDialog(MovieBoxApplication.getInstance().getString(2131951955),
                MovieBoxApplication.getInstance().getString(2131952204), new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        try {
                            // goto playstore
                            final Intent gotoStoreIntent = new Intent();
                            gotoStoreIntent.setAction(Intent.ACTION_VIEW);
                            // Opens the app's store listing; the try block catches the failure
                            // when no app can handle the market URI.
                            gotoStoreIntent.setData(Uri.parse("market://details?id=com.lornelio.moviebox"));
                            startActivity(gotoStoreIntent);
                        } catch (Exception e) {
                            Log.e("showNewVersionDialog", "Error: ", e);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Fetches and shows the guide message if the server announces a newer
     * guide version than the one last shown.
     */
    private void showGuideIfNeeded() {
        // Asks the server for a guide only when the config announces a newer guide version than
        // the one last shown. For example, a stored 3 and a config of 5 send the request; once 5
        // is stored the next launch skips it.
        final int prevVersion = PrefsHelper.getIntPref(context,
                "MovieBox",
                "guide_app_version", 0);
        final int currentVersion = MovieBoxApplication.getInstance().getConfigInt(
                "guide_app_ver", 0);
        if (prevVersion < currentVersion) {
            PrefsHelper.setBooleanPref(context,
                    "MovieBox",
                    "guide_app_show", true);

            new ServerApi(context, new ApiCallback() {
                @Override
                public void onSuccess(String requestTag, String responseMessage) {
                    // Field 2 is split on two tabs with limit -1, which keeps trailing empty
                    // fields, so the seven-field check counts them. Fields 1 to 6 are title,
                    // template, link, body, footer and version.
                    final String[] params = responseMessage.split("\t\t\t");
                    if (params.length >= 3 && !TextUtils.isEmpty(params[2])) {
                        final String[] objectArray = params[2].split("\t\t", -1);
                        if (objectArray.length >= 7) {
                            PrefsHelper.setBooleanPref(context,
                                    "MovieBox",
                                    "guide_app_show", false);
                            final String guideTitle = objectArray[1];
                            final String guideMessageTemplate = objectArray[2];
                            pendingUrl = objectArray[3];
                            final String messageVersion = objectArray[6];
                            final int prevVersion = PrefsHelper.getIntPref(context,
                                    "MovieBox",
                                    "guide_app_version", 0);
                            // The version is checked again against the reply and stored before the
                            // dialog opens, so the same guide is shown once.
                            if (prevVersion < Integer.parseInt(messageVersion)) {
                                final String messageBody = objectArray[4];
                                final String messageFooter = objectArray[5];
                                PrefsHelper.setIntPref(context,
                                        "MovieBox",
                                        "guide_app_version", Integer.parseInt(messageVersion));
                                activity.showOptionDialog(guideTitle,
                                        guideMessageTemplate,
                                        messageBody,
                                        messageFooter,
                                        BrowserFragment.this,
                                        -1);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(String requestTag) {

                }

                @Override
                public void onError(String requestTag, int errorCode) {

                }
            }).getGuideAppInfo();
        }
    }

    /**
     * Initiates a download request for the selected stream quality,
     * either for the primary video or a multi-stream item. The entry after
     * the last stream copies the last stream's URL to the clipboard.
     *
     * @param streamIndex index of the selected stream or quality entry
     */
    private void handleDownloadRequest(final int streamIndex) {
        // An index equal to the stream count is the extra entry after the last stream, which
        // copies that stream's first mirror URL instead of downloading. For example, with three
        // streams, index 3 copies stream 2's URL. Multi-stream mode has no such entry.
        final WebPageInfo webPageInfo = getCurrentPageInfo();
        if (webPageInfo != null) {
            if (webPageInfo.getPresenter().isMultiStreamPending()) {
                if (webPageInfo.getPresenter().getVideoInfos() == null
                        || webPageInfo.getPresenter().getVideoInfos().isEmpty()) {
                    return;
                }
            } else {
                if (webPageInfo.getPresenter().getDownloadInfo() == null) {
                    return;
                }
                final ArrayList<StreamInfo> streamInfos =
                        webPageInfo.getPresenter().getDownloadInfo().getStreamInfos();
                if (streamInfos == null || streamInfos.isEmpty()) {
                    return;
                }

                if (streamIndex > 0 && streamIndex == streamInfos.size()) {
                    final StreamInfo streamInfo = streamInfos.get(streamIndex - 1);
                    final String fileUrl = streamInfo.getMirrorUrls().get(0);
                    final ClipboardManager clipboardManager = (ClipboardManager)
                            activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager != null) {
                        final ClipData clipData = ClipData.newPlainText("URL",
                                fileUrl);
                        clipboardManager.setPrimaryClip(clipData);
                    }
                    return;
                }
            }

            // The download starts through message 7, so startDownload runs from the handler after
            // this method returns.
            final Message msg = new Message();
            msg.arg1 = streamIndex;
            msg.what = 7;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Opens a pending URL handed over to the application, if any.
     */
    private void loadStoredUrl() {
        // Only a non-empty valid URL opens a tab; the pending URL is cleared either way, so it is
        // never opened twice.
        final String url = MovieBoxApplication.getInstance().getPendingUrl();
        if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url)) {
            addPage(url);

            MovieBoxApplication.getInstance().setPendingUrl("");
            return;
        }

        MovieBoxApplication.getInstance().setPendingUrl("");
    }

    /**
     * Changed only through updateTabLoading, for the current tab.
     */
    private boolean pageLoading = false;
    /**
     * Records which dialog kind is open: 1 for a single video, 7 for multiple streams and 11 for
     * the generic URL dialog. onActionSelected branches on 11.
     */
    private int pendingDialogType = -1;

    /**
     * Registered in registerBroadcastReceiver and unregistered in onDestroyView; it runs on the
     * main thread, so it may touch views directly.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            final Bundle data = intent.getExtras();
            final String downloadableUrl;
            final Message msg = new Message();

            switch (intent.getAction()) {
                // Loads the URL into the current tab; the catch keeps a bad extra from crashing
                // the receiver.
                case "com.lornelio.moviebox.browser.web":
                    if (data != null) {
                        try {
                            final String url = data.getString("url");

                            loadUrl(url);
                        } catch (Exception e) {
                            Log.e("BROWSE_WEB", "Error: ", e);
                        }
                    }
                    break;
                // The whole bundle goes to the current tab's presenter.
                case "com.lornelio.moviebox.browser.downloadable.url":
                    try {
                        WebPageInfo webPageInfo = getCurrentPageInfo();
                        if (webPageInfo != null) {
                            if (data != null) {
                                webPageInfo.getPresenter().onDownloadReceived(data);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("DOWNLOAD_BROWSER_URL", "Error: ", e);
                    }
                    break;
                // A URL with a fixed player prefix opens in a new tab; any other captured media
                // goes to the current tab's presenter.
                case "com.lornelio.moviebox.media.captured":
                    if (data != null) {
                        try {
                            downloadableUrl = data.getString("url");
                            if (downloadableUrl != null && downloadableUrl.contains("https://player.vimeo.com/video")) {
                                addPage(downloadableUrl);
                            } else {
                                WebPageInfo webPageInfo = getCurrentPageInfo();
                                if (webPageInfo != null) {
                                    webPageInfo.getPresenter().onExternalDownloadRequested(data);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("MEDIA_CAPTURE", "Error: ", e);
                        }
                    }
                    break;
                // Stops loading in the current tab.
                case "com.lornelio.moviebox.media.capture.failed":
                    WebPageInfo failInfo = getCurrentPageInfo();
                    if (failInfo != null) {
                        failInfo.getPresenter().stopPage();
                    }
                    break;
                // The new token is registered through message 1 after 10 ms.
                case "com.lornelio.moviebox.fcm.token.changed":
                    if (data != null) {
                        final String fcmToken = data.getString("PushToken");
                        if (!TextUtils.isEmpty(fcmToken)) {
                            msg.what = 1;
                            msg.obj = fcmToken;
                            uiHandler.sendMessageDelayed(msg, 10);
                        }
                    }
                    break;
                case "com.lornelio.moviebox.banner.ad.loaded":
                    onBannerAdLoaded();
                    break;
                case "com.lornelio.moviebox.resumetimer.all.webview":
                    resumeAllWebViews();
                    break;
                // Re-reads the preference so the button follows a change made elsewhere.
                case "com.lornelio.moviebox.webpage.addbtn.show":
                    final boolean showAddButton =
                            PrefsHelper.getBooleanPref(BrowserFragment.this.context,
                                    "MovieBox",
                                    "WebPageAddShow", true);
                    addButton.setVisibility(showAddButton ? View.VISIBLE : View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Resumes the web controllers of all pages.
     */
    private void resumeAllWebViews() {
        // Unlike updateTabLayout, this resumes the background tabs too, skipping pages whose
        // presenter or controller is null.
        for (final WebPageInfo webPageInfo : this.webPages) {
            if (webPageInfo.getPresenter() != null
                    && webPageInfo.getPresenter().getWebController() != null) {

                webPageInfo.getPresenter().getWebController().resume();
            }
        }
    }

    /**
     * Click listener handler for tab views.
     *
     * @param tabLayout Tab view
     * @param view      View
     */
    private void onTabClicked(RelativeLayout tabLayout, View view) {
        // Tags have the form "tab" plus ID, so substring(3) gives the ID; for example, "tab12"
        // gives 12.
        final String tabInfo = (String) tabLayout.getTag();
        final int pageId = Integer.parseInt(tabInfo.substring(3));

        // Tapping the tab that is already current does nothing.
        if (currentPageId == pageId) {
            return;
        }

        switchToPage(pageId);
    }

    /**
     * Click listener for the close button on a tab.
     *
     * @param view View
     */
    private void onTabCloseClicked(View view) {
        // A tab whose ID is no longer in webPages is ignored.
        final int pageId = (Integer) view.getTag();
        WebPageInfo targetInfo = null;
        for (WebPageInfo webPageInfo : webPages) {
            if (webPageInfo.getId() == pageId) {
                targetInfo = webPageInfo;
                break;
            }
        }
        if (targetInfo == null) {
            return;
        }
        closePage(targetInfo);
    }

    /**
     * Loads the given URL in the current page.
     *
     * @param url URL to load
     */
    private void loadUrl(String url) {
        // Without a current tab the URL is dropped.
        WebPageInfo webPageInfo = getCurrentPageInfo();
        if (webPageInfo == null) {
            return;
        }
        // Updates the URL text first so that searchOrNavigate and later reads see the same value.
        webPageInfo.getPresenter().setUrlText(url);
        webPageInfo.getPresenter().searchOrNavigate(url);
        updateTabLoading(currentPageId, false);
    }

    /**
     * Fetches the advertising ID and stores it in the preferences.
     */
    private static class AdIdFetchTask extends AsyncTask<Void, Void, String> {

        /**
         * Play services errors leave adInfo null and the task returns null, so nothing is stored.
         */
        @Override
        protected String doInBackground(Void[] params) {
            AdvertisingIdClient.Info adInfo = null;
            String resultAdId = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MovieBoxApplication.getInstance());
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException
                     | IOException ignored) {
            }

            if (adInfo == null) {
                return null;
            }
            try {
                resultAdId = adInfo.getId();
            } catch (NullPointerException e) {
                Log.e("doInBackground", "Error: ", e);
            }
            return resultAdId;
        }

        @Override
        protected void onPostExecute(final String adId) {
            // Only a non-empty ID overwrites the stored user_aid.
            if (!TextUtils.isEmpty(adId)) {
                PrefsHelper.setStringPref(MovieBoxApplication.getInstance(),
                        "MovieBox",
                        "user_aid", adId);
            }

            super.onPostExecute(adId);
        }
    }

    /**
     * Registers this device with the server to obtain a client ID and subscription info.
     */
    private void registerDevice() {

        // Runs in parallel with the registration request; the request below does not wait for it.
        AppUtils.executeTask(new AdIdFetchTask(), new Void[0]);

        String serialCode;
        try {
            // The code has the form "serial:androidId". Build.getSerial is used on Android 9 and
            // later when phone-state permission is granted, and Build.SERIAL otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    serialCode = Build.getSerial() + ":"
                            + MovieBoxApplication.getInstance().getAndroidId();
                } else {
                    serialCode = Build.SERIAL + ":"
                            + MovieBoxApplication.getInstance().getAndroidId();
                }
            } else {
                serialCode = Build.SERIAL + ":"
                        + MovieBoxApplication.getInstance().getAndroidId();
            }
        } catch (Exception e) {
            Log.e("registerNewDevice", "Error: ", e);
            serialCode = "";
        }
        // An exception leaves the code empty, and it falls back to "unknown:androidId".
        if (TextUtils.isEmpty(serialCode)) {
            serialCode = "unknown" + ":"
                    + MovieBoxApplication.getInstance().getAndroidId();
        }

        final ServerApi serverApi = new ServerApi(context, this);

        // A negative return is an immediate failure and schedules the same 5-second retry as
        // onFailure.
        boolean serverError = serverApi.newUser(serialCode) < 0;

        if (serverError) {
            uiHandler.sendEmptyMessageDelayed(4, 5000);
        }
    }

    /**
     * Restores purchase flags from locally stored encrypted purchase data.
     */
    private void checkPurchases() {
        // Each stored receipt is decrypted and parsed as JSON. Its purchase flag is set only when
        // KeyField1 equals a fixed value and KeyField2 and KeyField3 equal the page URL and client
        // ID that NEW_USER has just set. Any exception leaves the flag unchanged.
        final String licensePurchase = PrefsHelper.getStringPref(context,
                "MovieBox",
                "LicenseKeyPurchase",
                "");
        if (!TextUtils.isEmpty(licensePurchase)) {
            RequestEncrypt.getInstance().init();
            RequestEncrypt.getInstance().putExtra("extra1", "ENCRYPTION_KEY_PLACEHOLDER");
            final String receipt = RequestEncrypt.getInstance().decryptParam(licensePurchase);
            try {
                final JSONObject receiptObj = new JSONObject(receipt);
                if (receiptObj.getString("KeyField1").equals("LICENSE_KEY_PLACEHOLDER")
                        && receiptObj.getString("KeyField2").equals(MovieBoxApplication.getInstance().getPageUrl())
                        && receiptObj.getString("KeyField3").equals(MovieBoxApplication.getInstance().getClientId())) {

                    MovieBoxApplication.getInstance().setLicensePurchased(true);
                }
            } catch (Throwable ignored) {
            }
        }

        final String adOffPurchase = PrefsHelper.getStringPref(context,
                "MovieBox",
                "AdOffPurchase", "");
        if (!TextUtils.isEmpty(adOffPurchase)) {
            RequestEncrypt.getInstance().init();
            RequestEncrypt.getInstance().putExtra("extra1", "ENCRYPTION_KEY_PLACEHOLDER");
            final String receipt = RequestEncrypt.getInstance().decryptParam(adOffPurchase);
            try {
                final JSONObject receiptObj = new JSONObject(receipt);
                if (receiptObj.getString("KeyField1").equals("ENCRYPTION_KEY_PLACEHOLDER")
                        && receiptObj.getString("KeyField2").equals(MovieBoxApplication.getInstance().getPageUrl())
                        && receiptObj.getString("KeyField3").equals(MovieBoxApplication.getInstance().getClientId())) {

                    MovieBoxApplication.getInstance().setAdOffPurchased(true);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Opens a new tab with the default URL unless the button was just dragged.
     *
     * @param addButton Add button view
     */
    private void onAddButtonClick(View addButton) {
        // A click that ends a drag is ignored.
        if (tabDragging) {
            return;
        }
        addPage(PrefsHelper.getStringPref(context,
                "MovieBox",
                "DefaultUrl",
                "https://www.google.com"));
    }

    /**
     * Touch listener handler for the add button; lets the button be dragged
     * within the page area.
     *
     * @param addButton  Add button
     * @param touchEvent Touch event
     * @return True if event handled
     */
    private boolean onAddButtonTouch(final View addButton, final MotionEvent touchEvent) {
        // The drag area is the pager plus one tab height. Raw y is taken relative to the top of
        // the visible window frame so it is in the same space as the top margin.
        if (addButton.getId() == R.id.addButton) {
            final int formWidth = viewPager.getWidth();
            final int formHeight = viewPager.getHeight()
                    + MovieBoxApplication.getInstance().getResources().getDimensionPixelSize(
                    2131166428);
            final int addWidth = this.addButton.getWidth();
            final int addHeight = this.addButton.getHeight();
            final int action = touchEvent.getAction();
            final Rect windowRect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);
            final FrameLayout.LayoutParams layoutParams;

            // ACTION_DOWN returns false so the view still detects the click; moves return true
            // once dragging has started, which consumes them.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchOffsetX = touchEvent.getX();
                    touchOffsetY = touchEvent.getY();

                    touchDownRawX = touchEvent.getRawX();
                    touchDownRawY = touchEvent.getRawY();

                    tabDragging = false;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    final float touchX = touchEvent.getRawX();
                    final float touchY = touchEvent.getRawY() - windowRect.top;

                    // Dragging starts only after the finger has moved at least 10 pixels on both
                    // axes. For example, 30 pixels across and 4 down does not start it, but once
                    // started, small moves are followed.
                    boolean cancelMove = Math.abs(touchX - touchDownRawX) < 10
                            || Math.abs(touchY - touchDownRawY) < 10;
                    if (cancelMove && !tabDragging) {
                        return false;
                    }
                    final int xPos;
                    // The position is clamped to the area. For example, a width of 1080 and a
                    // button of 150 cap xPos at 930.
                    if (touchX - touchOffsetX > formWidth - addWidth) {
                        xPos = formWidth - addWidth;
                    } else if (touchX - touchOffsetX < 0) {
                        xPos = 0;
                    } else {
                        xPos = (int) (touchX - touchOffsetX);
                    }
                    final int yPos;
                    if (touchY - touchOffsetY > formHeight - addHeight) {
                        yPos = formHeight - addHeight;
                    } else if (touchY - touchOffsetY < 0) {
                        yPos = 0;
                    } else {
                        yPos = (int) (touchY - touchOffsetY);
                    }

                    tabDragging = true;
                    layoutParams =
                            (FrameLayout.LayoutParams) addButton.getLayoutParams();
                    layoutParams.gravity = Gravity.START | Gravity.TOP;
                    layoutParams.setMarginStart(xPos);
                    layoutParams.topMargin = yPos;
                    addButton.setLayoutParams(layoutParams);

                    return true;
                case MotionEvent.ACTION_UP:
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture counts as handled only if it was a drag.
                    return tabDragging;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Switches the visible tab to the page with the given ID.
     *
     * @param pageId Page ID
     */
    private void switchToPage(final int pageId) {
        // An ID that is not found leaves the position at 0, so the first tab's view is shown while
        // currentPageId still holds that ID.
        int pagePosition = 0;
        currentPageId = pageId;
        for (WebPageInfo webPageInfo : webPages) {
            if (webPageInfo.getId() == pageId) {
                pagePosition = webPages.indexOf(webPageInfo);
                break;
            }
        }

        updateTabLayout(pagePosition);

        // The pager jumps without animation after the tab strip has been rearranged.
        viewPager.setCurrentItem(pagePosition, false);
    }

    /**
     * Removes a page from the list of open pages.
     *
     * @param webPageInfo The web page
     */
    private void closePage(final WebPageInfo webPageInfo) {
        // Releases the page's resources before its views are removed.
        webPageInfo.release();

        int position = webPages.indexOf(webPageInfo);
        int currentPosition = 0;
        // The new current tab is the left neighbour, or the new first tab when the first is
        // closed. For example, pages [1,2,3] with 2 current: closing 2 selects 1.
        if (position > 0) {
            currentPosition = position - 1;
        }

        tabContainer.removeView(tabContainer.findViewWithTag("tab" + webPageInfo.getId()));
        webPages.remove(webPageInfo);

        // Detaches and reattaches the adapter so the pager rebuilds its pages from the shortened
        // list.
        pagerAdapter.removeViewAt(viewPager, position);
        pagerAdapter.notifyDataSetChanged();

        // Closing the last tab opens a fresh one with the default URL, so at least one tab stays
        // open.
        if (webPages.isEmpty()) {
            addPage(PrefsHelper.getStringPref(context,
                    "MovieBox",
                    "DefaultUrl",
                    "https://www.google.com"));
        } else {
            // Closing a background tab keeps the current one.
            if (webPageInfo.getId() == currentPageId) {
                currentPageId = webPages.get(currentPosition).getId();
            }
            switchToPage(currentPageId);

            // Recomputes every margin from the new index, closing the gap the removed tab left.
            for (int i = 0; i < webPages.size(); i++) {
                final View view = tabContainer.findViewWithTag("tab"
                        + webPages.get(i).getId());
                final FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) view.getLayoutParams();
                layoutParams.leftMargin = (tabWidth - MovieBoxApplication.getInstance().getResources()
                        .getDimensionPixelSize(2131166431)) * i;
                view.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Replaces any open busy dialog with one of three kinds: a list of videos in multi-stream
     * mode, the qualities of a single detected video, or a generic prompt when only the page URL
     * looks like media. Any exception is logged, so no dialog appears.
     */
    private void showDownloadConfirmDialog() {
        try {
            if (activity.busyDialog != null) {
                activity.busyDialog.dismiss();
                activity.busyDialog = null;
            }

            final WebPageInfo webPageInfo = getCurrentPageInfo();
            if (webPageInfo == null) {
                return;
            }

            Context dialogContext = activity == null ? context : activity;

            final ArrayList<ClaVideoInfo> multiStreams = webPageInfo.getPresenter().getVideoInfos();

            // Multi-stream mode with an empty list shows nothing.
            if (webPageInfo.getPresenter().isMultiStreamPending() && multiStreams != null && !multiStreams.isEmpty()) {
                pendingDialogType = 7;
                activity.busyDialog =
                        new ContentOptionsDialog(dialogContext,
                                2132017882,
                                pendingDialogType,
                                multiStreams.get(0).getTitle(),
                                multiStreams, this);
                // Whether titles are used depends on the presenter's own URL check.
                activity.busyDialog.setUseTitles(
                        getCurrentPageInfo().getPresenter().isYoutubeUrl());
            } else if (webPageInfo.getPresenter().isMultiStreamPending()) {
                return;
            } else {
                final DownloadVideoCommonInfo downloadVideoCommonInfo =
                        webPageInfo.getPresenter().getDownloadInfo();

                // Without detected media the prompt appears only when the URL is non-empty, a
                // pattern value exists for one fixed domain key, the URL contains none of the
                // listed short-link prefixes and it looks like a media URL.
                if (downloadVideoCommonInfo == null) {
                    String currentUrl = webPageInfo.getPresenter().getUrlText();
                    if (currentUrl == null || currentUrl.isEmpty()
                            || MovieBoxApplication.getInstance().findPatternValue("tiktok.com").isEmpty()
                            || currentUrl.contains("://youtu.be/")
                            || currentUrl.contains("=youtu.be")
                            || currentUrl.contains("://b23.tv/")
                            || currentUrl.contains("://nico.ms/")
                            || currentUrl.contains("://vt.t")
                            || currentUrl.contains("://vm.t")) {
                        return;
                    }
                    if (!DownloadUtils.looksLikeMediaUrl(currentUrl)) {
                        return;
                    }
                    pendingDialogType = 11;
                    activity.busyDialog =
                            new ContentOptionsDialog(context, 2132017882,
                                    pendingDialogType,
                                    MovieBoxApplication.getInstance().getString(2131951761),
                                    this);
                } else {
                    // The boolean argument tells the dialog whether the detected info has no URL.
                    pendingDialogType = 1;
                    activity.busyDialog =
                            new ContentOptionsDialog(dialogContext,
                                    2132017882,
                                    pendingDialogType,
                                    TextUtils.isEmpty(downloadVideoCommonInfo.getUrl()),
                                    downloadVideoCommonInfo.getTitle(),
                                    downloadVideoCommonInfo.getStreamInfos(), this);
                }
            }

            // Shown full width at the bottom of the screen.
            activity.busyDialog.show();

            final Window window = activity.busyDialog.getWindow();
            if (window != null) {
                final WindowManager.LayoutParams layoutParams = window.getAttributes();
                final int width = AppUtils.getScreenWidth(context);
                layoutParams.width = width;
                window.setAttributes(layoutParams);
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        } catch (Exception e) {
            Log.e("DownloadConfirmDialog", "Error: ", e);
        }
    }

    /**
     * Pager adapter holding one web page layout per tab.
     */
    private static class TabPagerAdapter extends PagerAdapter {
        /**
         * The page views live for as long as their tab, so each page keeps its own state while it
         * is out of the pager.
         */
        private final ArrayList<View> views = new ArrayList<>();

        private void addViewToEnd(View view) {
            insertView(view, views.size());
        }

        private void insertView(View view, int index) {
            views.add(index, view);
        }

        /**
         * The views list is changed only while the pager is detached, so the pager never holds a
         * view the list no longer has.
         */
        private void removeViewAt(ViewPager viewPager, int index) {
            viewPager.setAdapter(null);
            views.remove(index);
            viewPager.setAdapter(this);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only detaches the view from the pager; it stays in the list for instantiateItem to
            // add back.
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // A live view keeps its current index after notifyDataSetChanged; a removed one gets
            // POSITION_NONE and is dropped.
            int index = views.indexOf(object);
            if (index == -1) {
                return POSITION_NONE;
            } else {
                return index;
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The stored view is reused rather than inflated again.
            View view = views.get(position);
            container.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * Enlarges the selected tab, brings it to the front, scrolls the tab strip
     * to it and resumes only the current page.
     */
    private void updateTabLayout(final int position) {
        // Rebuilds the tab strip around the selected index, scrolls to it, resumes the current
        // page and pauses the others.
        View currentPageView = null;
        final ArrayList<View> tabViews = new ArrayList<>();

        for (int i = 0; i < webPages.size(); i++) {
            final View view = tabContainer.findViewWithTag("tab" + webPages.get(i).getId());
            if (view != null) {
                final RecycleExceptionImageView iconImageView = view.findViewById(R.id.tabIcon);
                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                        view.getLayoutParams();
                // The selected tab gets the full height, no bottom margin and the active icon; the
                // others are shorter, lifted by a bottom margin and get the inactive icon.
                if (i == position) {
                    layoutParams.height = MovieBoxApplication.getInstance().getResources()
                            .getDimensionPixelSize(2131166428);
                    layoutParams.bottomMargin = 0;
                    iconImageView.setImageResource(2131231793);
                    currentPageView = view;
                } else {
                    layoutParams.height = MovieBoxApplication
                            .getInstance().getResources().getDimensionPixelSize(2131166429);
                    layoutParams.bottomMargin = MovieBoxApplication.getInstance().getResources()
                            .getDimensionPixelSize(2131166087);
                    iconImageView.setImageResource(2131231792);
                }
                view.setLayoutParams(layoutParams);
                tabViews.add(i, view);
            }
        }

        // The unselected tabs are added from last to first so earlier tabs draw above later ones,
        // and the selected tab is added last so it sits on top.
        tabContainer.removeAllViews();
        for (int i = tabViews.size() - 1; i >= 0; i--) {
            if (currentPageView != tabViews.get(i)) {
                tabContainer.addView(tabViews.get(i));
            }
        }

        if (currentPageView != null) {
            tabContainer.addView(currentPageView);
        }

        // Scrolls to half a step before the tab's offset. For example, position 2 with a step of
        // 540 minus 60 scrolls to 720.
        ObjectAnimator tabScrolling =
                ObjectAnimator.ofInt(tabScroller, "scrollX",
                        (int) ((position - 0.5) * (tabWidth - MovieBoxApplication.getInstance().getResources()
                                .getDimensionPixelSize(2131166431))));
        tabScrolling.setDuration(300).start();

        for (final WebPageInfo webPageInfo : webPages) {
            if (webPageInfo.getId() == currentPageId) {
                webPageInfo.getPresenter().resumeView();
                // The current tab's loading state and media mark are refreshed from whether its
                // download is ready.
                updateTabLoading(currentPageId,
                        webPageInfo.getPresenter().isDownloadReady());
            } else {
                webPageInfo.getPresenter().pauseView();
            }
        }

        updateBookmarkIcon();
        updateFavoriteIcon();
    }

    /**
     * Returns the WebPageInfo for the currently visible tab, or null if none.
     *
     * @return the current page info, or null
     */
    private WebPageInfo getCurrentPageInfo() {
        // Matches by ID, not by position, so it stays correct after tabs are reordered or closed.
        if (webPages.isEmpty()) {
            return null;
        }

        for (WebPageInfo webPageInfo : webPages) {
            if (webPageInfo.getId() == currentPageId) {
                return webPageInfo;
            }
        }
        return null;
    }

    /**
     * Toggles visibility of the bottom bar and the web view overlay,
     * and updates the lock/blackout icon accordingly.
     */
    private void toggleBottomBar() {
        // Hiding the panel also hides the banner and the page overlay and marks the lock as
        // selected; onResume reads that selection to keep the banner hidden.
        final WebPageInfo webPageInfo = getCurrentPageInfo();
        if (webPageInfo == null) {
            return;
        }
        if (binding.bottomPanel.getVisibility() == View.VISIBLE) {
            MovieBoxApplication.getInstance().getMainActivity().setBannerVisible(false);

            binding.bottomPanel.setVisibility(View.GONE);

            webPageInfo.getPresenter().hideOverlay();
            lockButton.setImageResource(2131231262);
            lockButton.setSelected(true);
        } else {
            MovieBoxApplication.getInstance().getMainActivity().setBannerVisible(true);

            binding.bottomPanel.setVisibility(View.VISIBLE);

            webPageInfo.getPresenter().showOverlay();
            lockButton.setImageResource(2131231261);
            lockButton.setSelected(false);
        }
    }
}
