/*
 * Full-screen video player activity that turns the shared content selection into an ExoPlayer
 * playlist and drives the player's controls, the playlist overlay, the option popups and
 * picture-in-picture. onCreate copies the selection. initialize then registers the event receiver,
 * wires the views, reads preferences, builds the player and starts at the requested index. Later
 * intents go through handlePlayIntent and restorePlaylist, which either reuse the player for an
 * identical list or rebuild it. PlayerListener keeps the title, list highlight, stored resume
 * times and PiP action in step with playback. The "current_idx" preference is a hand-off slot
 * where -1 means no pending index; lifecycle callbacks bind the playback service, toggle the media
 * session and release the player on destroy.
 */
package com.lornelio.moviebox.exoplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser2.MediaUtils;
import app.database.PlaylistStore;
import app.dialog.RowViews;
import app.dialog.TimerPopup;
import androidx.appcompat.content.res.AppCompatResources;
import app.media.AppUtils;
import app.media.ContentSelection;
import app.media.DateFormatter;
import app.media.PrefsHelper;
import app.pip.PipActionFactory;
import app.pip.PipParamsFactory;
import app.pip.PipSupport;
import app.player.PlayerProvider;
import androidx.core.content.res.ResourcesCompat;
import app.theme.ThemeColors;
import app.timer.TimerListener;

import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.activity.album.PlaylistDetailActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.exoplayer.dtpv.DoubleTapPlayerView;
import com.lornelio.moviebox.exoplayer.dtpv.youtube.YouTubeOverlay;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.source.ShuffleOrder;
import com.google.android.exoplayer2.ui.StyledPlayerControlView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.snackbar.Snackbar;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/*
* 미디어 재생 Activity Class
*
* */
public class MediaPlayerActivity extends Activity implements TimerListener,
        View.OnClickListener {

    /**
     * The player lives in a static field, so it is reachable without this instance. preparePlayer
     * replaces it and releasePlayer releases it and sets it to null, so every reader has to allow
     * for null.
     */
    public static ExoPlayer player;
    /**
     * Recreated for each new audio session in preparePlayer and onAudioSessionIdChanged, after the
     * previous instance is released.
     */
    public static LoudnessEnhancer loudnessEnhancer;
    public static Snackbar snackbar;
    /**
     * Mirrors whether the controller is shown, as set in onControllerVisibilityChanged.
     * hideSystemUi, applyWindowInsets and updateCoverVisibility read it to keep the bars and the
     * banner out of the way of the controls.
     */
    public static boolean controlsVisible;
    /**
     * Set after a user-started play gave the controller a short timeout. The next visibility
     * change consumes it and restores the 3.5 s timeout if playing, or no timeout if paused.
     */
    public static boolean resetTimeout;
    /**
     * Set by dispatchPlayPause on its play path and consumed in onIsPlayingChanged, which then
     * gives the controller a 1166 ms timeout once playback really starts.
     */
    public static boolean playDispatched;
    public static boolean controlsPinned;
    /**
     * Copied from the player view on each visibility change. onKeyDown lets D-pad and confirm keys
     * reach the controller while it is fully shown, instead of seeking or toggling playback.
     */
    public static boolean controllerFullyVisible;
    public static boolean restoreEnabled = true;
    public static int lastIndex;

    private TextView speedText;
    private FrameLayout overlayContainer;
    /**
     * Records that playback was interrupted and should resume. It is set by the incoming-call
     * broadcast, by onScrubStart and by releasePlayer, and cleared by the call-ended broadcast and
     * onScrubStop as they resume.
     */
    private boolean wasPlaying;
    /**
     * True between scrub start and stop; while set, onIsPlayingChanged leaves the controller
     * timeout as the scrub listener set it.
     */
    private boolean scrubbing;
    /**
     * Becomes true once a scrub has moved more than one second from its start. It stays true until
     * the next scrub starts, so the delta overlay does not flicker off when the thumb drifts back.
     */
    private boolean showSeekPreview;
    private long scrubStartPosition;
    /**
     * Allows one seek per readiness. onScrub seeks only while this is true and clears it, and it
     * is set again at scrub start and on each STATE_READY, so a fast drag does not issue a seek
     * for every move event.
     */
    public boolean pendingSeek;
    /**
     * Set in preparePlayer so that the first STATE_READY of each new player configures the time
     * bar's key step exactly once.
     */
    private boolean awaitingFirstReady;

    //타이틀텍스트와 에러이미지
    private RecycleExceptionImageView errorImage;
    /**
     * Non-null only after startPlaybackService started the service; onStart and onStop bind and
     * unbind only when it is set.
     */
    private Intent serviceIntent;
    private Context context;
    public PlayerControls playerView;
    private YouTubeOverlay overlay;

    /*
    * 재생정지을 위한 Popup window
    * */
    private TimerPopup timerPopup;
    /**
     * Holds a PictureInPictureParams.Builder typed as Object. It is created in findViews only when
     * PiP is supported, and every use casts it back.
     */
    private Object pipBuilder;
    private BroadcastReceiver mediaControlReceiver;
    private PlayerListener playerListener;
    private AudioManager audioManager;
    private TextView titleText;
    private ImageButton pipButton;
    private ImageButton resizeButton;
    private ImageButton rotateButton;
    private ImageButton menuButton;
    private CustomDefaultTimeBar timeBar;
    private StyledPlayerControlView controlView;
    private TextView countdownText;
    private RowViews lockPanel;
    private RecyclerView contentList;
    private RelativeLayout listOverlay;
    private LinearLayout controlBar;

    /*
     * 옵션버튼을 눌렀을때 표시되는 팝업 옵션 메뉴와 어댑터
     * */
    private RecyclerView optionsList;
    private OptionsAdapter optionsAdapter;
    private PopupWindow optionsPopup;
    /**
     * Pixel margin kept between the options popup and the window edges, read from a dimension
     * resource in setupOptions.
     */
    private int popupMargin;

    private SeekBar speedSeekBar;
    private LinearLayout speedPanel;

    // PiP 화면 비율의 최대, 최소값
    final Rational maxAspectRatio = new Rational(239, 100);
    final Rational minAspectRatio = new Rational(100, 239);

    /*
    * 미디어재생의 배속을 조종하기 위한 Popup window
    * */
    PopupWindow speedPopup = null;
    /**
     * Index into contentItems of the item treated as current. -1 is used as "none" by
     * saveProgress, updateItemInfo and removeDeletedItems.
     */
    private int currentIndex = 0;
    private int mediaItemCount = 0;
    /**
     * Values 1, 2 and 3 select off, repeat-all and repeat-one in applyRepeatMode. 0 also maps to
     * off, but the menu cycle in handleMenuAction skips it.
     */
    private int repeatMode = 1;
    /**
     * True lets the sensor rotate freely; false locks to the orientation the screen has when
     * applyRotationMode runs. The value is persisted as "play_rotate_mode".
     */
    private boolean autoRotate = true;
    // 타이머가 설정되어 있는지 여부
    private boolean toggleFlag = false;
    // 재생이 종료 broadcast 로 끝났을 때 다시 재생하기 위한 표시
    private boolean restartPending = false;
    private boolean shuffleEnabled = false;
    private boolean forceSeek = false;
    /**
     * Replaced as a whole in onCreate and restorePlaylist. Its order matches the player's media
     * items index for index, and renameContent, removeDeletedItems and the list adapter rely on
     * that match.
     */
    private ArrayList<ContentItemData> contentItems = new ArrayList<ContentItemData>();

    /*
     * 현재 재생 중인 콘텐츠 목록의 리스트뷰 어댑터 클래스
     * */
    private ContentListAdapter listAdapter = null;
    /**
     * Tracks whether the list overlay is open, so updateItemInfo refreshes the adapter only when
     * the rows can be seen.
     */
    private boolean listShown = false;
    public MediaPlayerActivity self = null;

    /**
     * Binding only passes this activity's context to the service's local binder. The class check
     * skips any binder of another type, such as one from another process.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder.getClass() == PlaybackService.LocalBinder.class) {
                ((PlaybackService.LocalBinder) binder).setContext(context);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Posted with a delay from applyWindowInsets and cancelled there when the status bar is hidden
     * or the controls are shown.
     */
    Runnable hideSystemUiTask = this::hideSystemUi;
    private int countdownSeconds = 0;
    private final Handler countdownHandler = new Handler();
    /**
     * Sleep-timer tick, posted once by onTimerSelected and then reposting itself every second
     * while time remains. Each run decrements before it checks, so starting from 3 the runs show
     * 2, then 1, and the third run reaches 0 and pauses.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdownSeconds--;
            // At zero it pauses only if something is playing. In every zero case it stops
            // reposting and hides the countdown text.
            if (countdownSeconds <= 0) {
                if (player.isPlaying()) {
                    togglePlayPause();
                    toggleFlag = false;
                }
                countdownHandler.removeCallbacks(this);
                countdownText.setVisibility(View.GONE);
                return;
            }
            countdownHandler.postDelayed(this, 1000L);
            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(DateFormatter.formatSeconds(countdownSeconds));
        }
    };

    @SuppressLint("HandlerLeak")
    private final Handler logHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            Log.d("handleMessage", msg.toString());
        }
    };

    /**
     * Handles the app-internal broadcasts registered in registerActionReceiver and maps each
     * action to a player, list or banner update.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {

            if (intent == null || intent.getAction() == null)
                return;
            switch (intent.getAction()) {
                case "com.lornelio.moviebox.call.ended":
                    // Resumes only when the incoming-call branch paused playback and set
                    // wasPlaying.
                    if (player != null && wasPlaying) {
                        wasPlaying = false;
                        player.play();
                    }
                    break;

                case "com.lornelio.moviebox.rename.content": {
                    String name = intent.getStringExtra("title");
                    String hid = intent.getStringExtra("hid");
                    String path = intent.getStringExtra("content");
                    // The rename is applied only when all three extras are non-empty; otherwise it
                    // is ignored.
                    if (!TextUtils.isEmpty(hid) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(path)) {
                        renameContent(hid, name, path);
                        return;
                    }
                    break;
                }

                case "com.lornelio.moviebox.contents.deleted": {
                    // The extra carries the removed items, which removeDeletedItems matches
                    // against the list by their getTitle value.
                    final ArrayList<ContentItemData> deletedFiles = intent.getParcelableArrayListExtra("PlayData");
                    removeDeletedItems(deletedFiles);
                    return;
                }

                case "com.lornelio.moviebox.player.finished":
                    // Flag read by resumePlayback, which replays the saved or current item when
                    // the player is not playing.
                    restartPending = true;
                    ((Activity) context).finishAndRemoveTask();
                    return;

                case "com.lornelio.moviebox.incoming.call":
                    // Pauses only when something is actually playing, and records that so the
                    // call-ended broadcast knows to resume.
                    if (player != null && player.isPlaying()) {
                        wasPlaying = true;
                        player.pause();
                        return;
                    }
                    break;

                case "com.lornelio.moviebox.banner.ad.loaded":
                    updateCoverVisibility();
                    return;

                default:
                    break;
            }
        }
    };

    private MediaSessionCompat mediaSession = null;
    private MediaSessionConnector mediaSessionConnector = null;

    /**
     * Opening the list and showing the controller are exclusive, so the controller is hidden here.
     */
    private void onListClick(View view) {
        showContentList();
        playerView.hideController();
    }

    private void onExitClick(View view) {
        exitPlayer();
    }

    private void onListCloseClick(View view) {
        hideContentList();
    }

    /**
     * Window-insets listener for the controller view. On Android 12 and later it schedules hiding
     * the system bars 2.5 s after they appear while the controls are hidden, and cancels that
     * otherwise. It then pads the controller top and bottom and splits the side insets into plain
     * values and display-cutout amounts.
     */
    private WindowInsets applyWindowInsets(View view, WindowInsets insets) {

        int sdk = Build.VERSION.SDK_INT;

        if (sdk >= Build.VERSION_CODES.S) {
            if (insets.isVisible(WindowInsets.Type.statusBars()) && !controlsVisible)
                playerView.postDelayed(hideSystemUiTask, 2500L);
            else
                playerView.removeCallbacks(hideSystemUiTask);
        }
        view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
        int left = insets.getSystemWindowInsetLeft();
        int right = insets.getSystemWindowInsetRight();
        int leftCutout;
        int rightCutout;
        // When the cutout's safe inset equals the window inset on a side, that side is passed as a
        // plain value with a zero cutout part; otherwise the whole inset goes to the cutout slot.
        // Example: left inset 80 with safe inset 80 gives left 80 and leftCutout 0, while left
        // inset 80 with safe inset 0 gives left 0 and leftCutout 80.
        if (sdk >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            if (insets.getDisplayCutout().getSafeInsetLeft() == left) {
                leftCutout = 0;
            } else {
                leftCutout = left;
                left = 0;
            }
            if (insets.getDisplayCutout().getSafeInsetRight() == right) {
                rightCutout = 0;
            } else {
                rightCutout = right;
                right = 0;
            }
        } else {
            // Without cutout data (before Android 9 or with no cutout), all side insets are passed
            // in the cutout slots and the plain values are zero.
            leftCutout = left;
            rightCutout = right;
            left = 0;
            right = 0;
        }
        // The plain side values go in the first four arguments and the cutout amounts in the last
        // four, with top and bottom left at zero.
        DisplayUtil.applyInsetMargins(findViewById(2131362136),
                left, 0, right, 0, leftCutout, 0, rightCutout, 0);

        // These views are padded by the full side insets, so their content stays clear of the bars
        // and the cutout in both orientations.
        findViewById(2131362165).setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
        findViewById(2131363155).setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
        findViewById(2131363229).setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), 0);
        findViewById(2131363009).setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), 0);

        // Half of the top and bottom insets are applied, plus a fixed dimension at the bottom.
        // With a 100 px bottom inset, the bottom padding is that dimension plus 50.
        DisplayUtil.applyInsetPadding(findViewById(2131362145), 0, insets.getSystemWindowInsetTop() / 2, 0,
                getResources().getDimensionPixelSize(2131165373) + insets.getSystemWindowInsetBottom() / 2);
        insets.consumeSystemWindowInsets();
        return insets;
    }

    private void onPlayPauseClick(View view) {
        dispatchPlayPause();
    }

    private void hideSystemUi() {
        PlayerControls video = playerView;
        // Immersive mode is not re-entered while the controller shows, so the bars stay visible
        // along with the controls.
        if (video != null && !controlsVisible) {
            DisplayUtil.setImmersiveMode(this, video, false);
        }
    }

    /*
    * 미디어 재생된 시간을 진행시키는 함수
    * */
    private void seekToPosition(float position) {
        // A position of 0 or less is ignored, so an item whose stored time is 0 starts from its
        // beginning. The float is cast to milliseconds within the current item.
        if (player != null && position > 0) {
            player.seekTo(currentIndex, (long) position);
        }
    }

    /**
     * The positions match the row order built in setupOptions: 0 speed, 1 repeat, 2 shuffle, 3
     * timer.
     */
    private void handleMenuAction(int index) {

        switch (index) {
            case 0:
                showSpeedPopup();
                optionsPopup.dismiss();
                break;
            case 1:
                // Cycles 1→2→3→1. From 3, (3+1)%4 is 0, which is bumped to 1. Repeat and shuffle
                // leave the popup open so the updated icon can be seen.
                repeatMode = (repeatMode + 1) % 4;
                if (repeatMode == 0)
                    repeatMode = 1;
                applyRepeatMode();
                updateOptionsMenu();
                break;
            case 2:
                shuffleEnabled = !shuffleEnabled;
                applyShuffleMode();
                updateOptionsMenu();
                break;
            case 3:
                showTimerPopup();
                optionsPopup.dismiss();
                break;
            default:
                optionsPopup.dismiss();
                break;
        }
    }

    /**
     * Switches to another playlist item; out-of-range indexes are ignored. The seek is posted 300
     * ms later and any exception from it is swallowed. The index is also stored as "current_idx",
     * so resumePlayback and preparePlayer can pick it up.
     */
    private void playItemAt(int index) {

        if (index < mediaItemCount && index >= 0) {
            try {
                logHandler.postDelayed(() ->
                {
                    try {
                        player.seekTo(index, -1L);
                    } catch (Exception ignored) {
                    }
                }, 300L);
                PrefsHelper.setIntPref(getApplicationContext(), "MovieBox", "current_idx", index);
                // Items whose getEpisodeCount() is 1 trigger the refresh broadcast carrying their
                // getTitle value. restoreResumePosition and playContent send the same broadcast.
                if (contentItems.get(index).getEpisodeCount() == 1) {
                    Intent intent = new Intent("com.lornelio.moviebox.refresh.new.flag");
                    intent.setPackage("com.lornelio.moviebox");
                    intent.putExtra("ContentHid", contentItems.get(index).getTitle());
                    sendBroadcast(intent);
                }
                currentIndex = index;
            } catch (Exception e) {
                finish();
            }
        }
    }

    /**
     * Plain toggle used by the sleep timer and onPause. Unlike dispatchPlayPause, it does not set
     * playDispatched, so the controller keeps its normal timeout.
     */
    private void togglePlayPause() {
        if (player.isPlaying()) {
            player.pause();
            return;
        }
        player.play();
    }

    /**
     * Decides the banner container's state. It does nothing without a banner manager and requests
     * a tab banner after the ad-free purchase. Otherwise the container is hidden in landscape, and
     * in portrait it is hidden while the controls show and visible once they hide.
     */
    private void updateCoverVisibility() {
        if (MovieBoxApplication.getInstance().bannerManager == null)
            return;

        if (MovieBoxApplication.getInstance().isAdOffPurchased()) {
            MovieBoxApplication.getInstance().bannerManager.forceLoadTabBanner();
            return;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            overlayContainer.setVisibility(View.GONE);
            return;
        }

        overlayContainer.setVisibility(controlsVisible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Handles a new intent to a player that is already running. A non-empty "PlayFrom" reapplies
     * the rotation mode; only "FromContent" or a source containing "FromPlayList" replaces the
     * playlist and rebuilds the list adapter.
     */
    private void handlePlayIntent(Intent intent) {
        if (intent != null) {
            String startWith = "";
            try {
                if (intent.getExtras() != null)
                    startWith = intent.getExtras().getString("PlayFrom");
            } catch (Exception ignored) {
            }
            // getString can return null when the extra is absent, hence the null check before the
            // emptiness test.
            if (startWith != null && !TextUtils.isEmpty(startWith)) {
                autoRotate = PrefsHelper.getBooleanPref(getApplicationContext(), "MovieBox", "play_rotate_mode", true);
                applyRotationMode();
                if (startWith.equals("FromContent") || startWith.contains("FromPlayList")) {
                    MovieBoxApplication.getInstance().setPlaylistSource(startWith);
                    restorePlaylist(intent);
                    setupContentList();
                }
            }
        }
    }

    /*
     * 이름이 변경된 콘텐츠의 제목과 미디어 항목을 갱신한다.
     * */
    @SuppressLint("NotifyDataSetChanged")
    private void renameContent(String changeFileID, String newName, String contentPath) {

        // Items are matched by their getTitle value. Each match gets the new summary, and its
        // media item is replaced in place: the new item is inserted at the same index and the old
        // one, now at idx + 1, is removed, so player indexes stay aligned with contentItems.
        ArrayList<ContentItemData> items = contentItems;
        if (items != null && !items.isEmpty()) {
            for (int idx = 0; idx < contentItems.size(); idx++) {
                ContentItemData oldContent = contentItems.get(idx);
                if (changeFileID.equals(oldContent.getTitle())) {
                    oldContent.setSummary(newName);
                    // The media URI is used when set; otherwise the file path is wrapped as a file
                    // URI. M3U8 items always use the raw path.
                    String newUri = !TextUtils.isEmpty(oldContent.getBackdropUrl()) ? oldContent.getBackdropUrl()
                            : ImageDownloader.Scheme.FILE.wrap(contentPath);
                    if (MediaUtils.isM3u8Item(oldContent))
                        newUri = contentPath;

                    MediaItem item = new MediaItem.Builder()
                            .setUri(newUri)
                            .setTag(oldContent)
                            .build();
                    player.addMediaItem(idx, item);
                    player.removeMediaItem(idx + 1);
                }
            }
            // Without an adapter the list is built now; otherwise all rows are rebound to show the
            // new name.
            if (listAdapter == null) {
                setupContentList();
                return;
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 이 곳을 빠져나갈때 현재까지 재생된 데이터를 보관
     */
    private void saveProgress() {
        // Saves the current item's position. An index past the end is pulled back to the last
        // item, and -1 means nothing is current, so nothing is saved.
        if (player != null) {
            long position = player.getCurrentPosition();
            long duration = player.getDuration();
            if (contentItems != null && !contentItems.isEmpty()) {
                if (currentIndex >= contentItems.size()) {
                    currentIndex = contentItems.size() - 1;
                } else if (currentIndex == -1) {
                    return;
                }
                saveResumePosition(currentIndex, position, duration);
            }
        }
    }

    /**
     * Writes one item's resume time to the playlist store and to the item's duration field.
     * Example: duration 60000 and position 56000 gives 60000 <= 61000, so 0 is stored; position
     * 50000 gives 60000 <= 55000, which is false, so 50000 is stored. A duration of 0 always
     * stores 0, which onPositionDiscontinuity relies on after an automatic transition.
     */
    private void saveResumePosition(int index, long positionMs, long durationMs) {

        if (index < contentItems.size()) {
            // 끝나기 5초 전 이후이면 처음부터 재생하도록 저장
            if (positionMs < 0 || durationMs <= 5000L + positionMs)
                positionMs = 0;
            String saveID = contentItems.get(index).getTitle();
            // An item with an empty getTitle value has no key in the store and is skipped.
            if (!TextUtils.isEmpty(saveID)) {
                PlaylistStore.getInstance(context).updatePlaybackTime(saveID, positionMs);
                contentItems.get(index).setDuration(positionMs);
            }
        }
    }

    /**
     * The playlist source is a "####"-separated string whose third part is the index. For example,
     * "A####B####3" with newIndex 5 becomes "A####B####5"; a source with fewer than two parts is
     * left unchanged.
     */
    private void updatePlaylistIndex(int newIndex) {
        String[] parts = MovieBoxApplication.getInstance().getPlaylistSource().split("####");
        if (parts.length >= 2) {
            String startWith = parts[0] + "####" + parts[1] + "####" + newIndex;
            MovieBoxApplication.getInstance().setPlaylistSource(startWith);
        }
    }

    /**
     * Does nothing when the list control panel was not found in findViews.
     */
    private void updateIndexLabel(String s) {
        RowViews panel = lockPanel;
        if (panel != null)
            panel.setSubtitle(s);
    }

    /**
     * Applies the launch intent: it reads the start index from "PlayIdx" (default 0) and the
     * playlist source, then seeks, plays and runs playContent. It needs the player built by
     * preparePlayer. A failed seek is swallowed, and playContent still runs for an in-range index.
     */
    private void applyIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                currentIndex = intent.getIntExtra("PlayIdx", 0);
                String startWith = intent.getStringExtra("PlayFrom");
                if (startWith != null
                        && (startWith.equalsIgnoreCase("FromContent") || startWith.contains("FromPlayList"))) {
                    MovieBoxApplication.getInstance().setPlaylistSource(startWith);
                }
            } catch (Exception ignored) {
            }

            // Clearing the current content first lets playContent publish it afresh.
            MovieBoxApplication.getInstance().setCurrentContent(null);

            try {
                player.seekTo(currentIndex, -1L);
                player.play();
            } catch (Exception ignored) {
            }

            if (currentIndex >= 0 && currentIndex < contentItems.size()) {
                playContent(contentItems.get(currentIndex));
            }
        }
    }

    /**
     * Compares the new selection with the loaded list. When they match item for item, the existing
     * player moves to "PlayIdx"; otherwise progress is saved, the list is replaced and the player
     * is rebuilt. Both paths leave "current_idx" at -1.
     */
    private void restorePlaylist(Intent intent) {
        if (intent == null) {
            return;
        }

        int newIndex = intent.getIntExtra("PlayIdx", 0);

        ArrayList<ContentItemData> allItems = new ArrayList<ContentItemData>(ContentSelection.getInstance().getSelected());

        if (isSamePlaylist(contentItems, allItems)) {
            // A pending index in "current_idx" takes precedence over the field.
            if (PrefsHelper.getIntPref(context, "MovieBox", "current_idx", -1) != -1)
                currentIndex = PrefsHelper.getIntPref(context, "MovieBox", "current_idx", -1);

            // Reselecting the item already current makes restoreResumePosition seek back to its
            // saved time, even when the resume preference is off.
            if (newIndex == currentIndex)
                forceSeek = true;

            // Progress is saved before playItemAt changes currentIndex, so the position is stored
            // for the old item.
            saveProgress();
            playItemAt(newIndex);
            PrefsHelper.setIntPref(context, "MovieBox", "current_idx", -1);
            applyPreferences();
            playContent(contentItems.get(currentIndex));
            return;
        }

        // Cleared before preparePlayer, so the rebuilt player does not pick up a stale pending
        // index.
        PrefsHelper.setIntPref(context, "MovieBox", "current_idx", -1);
        saveProgress();
        currentIndex = intent.getIntExtra("PlayIdx", 0);
        contentItems = allItems;
        MovieBoxApplication.getInstance().setContentItems(contentItems);
        MovieBoxApplication.getInstance().setCurrentContent(null);
        // preparePlayer has to run before the seek and play below, because it creates the player
        // they use.
        preparePlayer();
        applyPreferences();
        player.seekTo(currentIndex, -1L);
        player.play();
        playContent(contentItems.get(currentIndex));
    }

    private void restoreResumePosition() {
        // Called from playContent for the item that has just become current. The saved time is
        // read when the "FinishTimeMemo" preference is on or forceSeek is set, and it is applied
        // 300 ms later; forceSeek is cleared after one use. The stored speed is reapplied at the
        // end.
        ContentItemData item = contentItems.get(currentIndex);
        if (PrefsHelper.getBooleanPref(context, "MovieBox", "FinishTimeMemo", false) || forceSeek) {
            final float seekPosition = PlaylistStore.getInstance(context).getPlaybackTime(item.getTitle());
            logHandler.postDelayed(() -> seekToPosition(seekPosition), 300L);
            forceSeek = false;
        }
        if (item.getEpisodeCount() == 1) {
            Intent intent = new Intent("com.lornelio.moviebox.refresh.new.flag");
            intent.setPackage("com.lornelio.moviebox");
            intent.putExtra("ContentHid", item.getTitle());
            sendBroadcast(intent);
        }
        refreshPlaybackSpeed();
    }

    private void resumePlayback() {

        try {
            // Runs from onResume. A replay happens only when the player is not playing and
            // restartPending is set. A pending "current_idx" then becomes current, is published to
            // the application and the playlist source, and is cleared. Exceptions, such as an
            // index past the list, end the method silently.
            final int savedIndex = PrefsHelper.getIntPref(context, "MovieBox", "current_idx", -1);

            if (!player.isPlaying() && restartPending) {
                playItemAt(savedIndex < 0 ? currentIndex : savedIndex);
                restartPending = false;
            }

            // The listener is added again on every resume.
            player.addListener(playerListener);

            if (savedIndex >= 0) {
                updateItemInfo(savedIndex);
                currentIndex = savedIndex;
                if (contentItems != null && contentItems.size() > currentIndex) {
                    MovieBoxApplication.getInstance().setCurrentContent(contentItems.get(currentIndex));
                    sendBroadcast(new Intent("com.lornelio.moviebox.select.content").setPackage("com.lornelio.moviebox"));
                    if (MovieBoxApplication.getInstance().getPlaylistSource().contains("FromPlayList"))
                        updatePlaylistIndex(currentIndex);
                }
                PrefsHelper.setIntPref(context, "MovieBox", "current_idx", -1);
            } else {
                updateItemInfo(currentIndex);
            }

            // The getAuthor value is checked as a path. A non-HLS, non-empty value that contains
            // ".mp3" or "audio" and is not an existing file shows the error image; anything else
            // hides it. updateItemInfo uses the same rule.
            String thumbnail = contentItems.get(currentIndex).getAuthor();
            File file = new File(thumbnail);

            if (!MediaUtils.isHlsType(thumbnail) && !TextUtils.isEmpty(thumbnail) && !file.exists()
                    && (thumbnail.contains(".mp3") || thumbnail.contains("audio"))) {
                showErrorImage();
                return;
            }
            hideErrorImage();
        } catch (Exception ignored) {
        }
    }

    /*
    * 삭제된 콘텐츠들을 목록과 Exoplayer 에서 제거하고 재생할 항목을 다시 정하는 함수
    * */
    @SuppressLint("NotifyDataSetChanged")
    private void removeDeletedItems(ArrayList<ContentItemData> deletedFiles) {
        // Chooses the item to continue with before removing anything. It first takes the first
        // non-deleted item from currentIndex onward, and failing that, the first one from the
        // start up to currentIndex. If none remains, the activity finishes after the removal.
        // Example: with A, B, C, D and B current, deleting B and C stops the search at D; B and C
        // are removed, and since B is gone, D (now index 1) becomes current.
        if (PrefsHelper.getIntPref(context, "MovieBox", "current_idx", -1) != -1)
            currentIndex = PrefsHelper.getIntPref(context, "MovieBox", "current_idx", -1);

        int idx = currentIndex;
        ContentItemData currentItem = null;
        ContentItemData nextItem = null;

        // 현재 위치부터 삭제되지 않은 다음 항목을 찾는다
        searchForward:
        while (idx < contentItems.size()) {
            nextItem = contentItems.get(idx);
            for (int j = 0; j < deletedFiles.size(); j++) {
                if (deletedFiles.get(j).getTitle().equals(nextItem.getTitle())) {
                    // When the last item is itself deleted, there is no forward candidate and the
                    // wrapped search runs.
                    if (idx == contentItems.size() - 1)
                        nextItem = null;
                    idx++;
                    continue searchForward;
                }
            }
            break;
        }

        // 없으면 처음부터 현재 위치 앞까지 찾는다
        if (nextItem == null) {
            int i = 0;
            searchFromStart:
            while (i < currentIndex) {
                nextItem = contentItems.get(i);
                for (int j = 0; j < deletedFiles.size(); j++) {
                    if (deletedFiles.get(j).getTitle().equals(nextItem.getTitle())) {
                        // The same applies to the item just before currentIndex in the wrapped
                        // search.
                        if (i == currentIndex - 1)
                            nextItem = null;
                        i++;
                        continue searchFromStart;
                    }
                }
                break;
            }
        }

        // The current item is remembered by reference so its new index can be found after the
        // removals.
        if (currentIndex >= 0)
            currentItem = contentItems.get(currentIndex);

        // Removes each match from both contentItems and the player at the same index, so they stay
        // aligned. i is stepped back to recheck the slot that shifted down, and each matched entry
        // is taken out of deletedFiles.
        for (int i = 0; i < contentItems.size(); i++) {
            ContentItemData song = contentItems.get(i);
            for (int j = 0; j < deletedFiles.size(); j++) {
                if (deletedFiles.get(j).getTitle().equals(song.getTitle())) {
                    contentItems.remove(i);
                    if (player != null)
                        player.removeMediaItem(i);
                    i--;
                    deletedFiles.remove(j);
                    break;
                }
            }
        }

        if (nextItem == null) {
            ((Activity) context).finish();
            return;
        }

        if (currentItem != null)
            currentIndex = contentItems.indexOf(currentItem);
        else
            currentIndex = -1;

        // mediaItemCount is refreshed here because the index label and the shuffle order use it.
        int count = mediaItemCount = player.getMediaItemCount();
        // 현재 플레이되고 있는 아이템이 삭제되었을때 리스트 인덱스 재설정
        if (currentIndex == -1) {
            // When the current item was deleted, a fresh shuffle order of the new size is
            // installed before moving to the chosen next item.
            if (shuffleEnabled) {
                player.setShuffleOrder(new ShuffleOrder.DefaultShuffleOrder(count));
            }
            currentIndex = contentItems.indexOf(nextItem);
        }

        // The resolved index is published as the pending "current_idx", as the current content and
        // as the playlist index, and the rest of the app is told to select it.
        PrefsHelper.setIntPref(getApplicationContext(), "MovieBox", "current_idx", currentIndex);
        MovieBoxApplication.getInstance().setCurrentContent(contentItems.get(currentIndex));
        if (MovieBoxApplication.getInstance().getPlaylistSource().contains("FromPlayList"))
            updatePlaylistIndex(currentIndex);
        sendBroadcast(new Intent("com.lornelio.moviebox.select.content").setPackage("com.lornelio.moviebox"));
        if (listAdapter == null) {
            setupContentList();
            return;
        }
        listAdapter.notifyDataSetChanged();
    }

    /*
    재생 속도를 증가 (+) 또는 ( - ) 할때 처리하는 함수
    *
    * */
    private void adjustSpeed(int increment) {

        // Speed is handled as a percentage. With the stored 1.0 and a step of +5, 100 + 5 = 105
        // gives 1.05x. Results are clamped to 1..400, that is 0.01x to 4.00x.
        int speed = Math.round(PrefsHelper.getFloatPref(context, "MovieBox", "PlaySpeed", 1.0F) * 100.0F) + increment;
        if (speed > 400)
            speed = 400;
        setPlaybackSpeed(speed < 1 ? 1 : speed);
    }

    /*
     * 재생 위치를 보관하고 목록 화면을 연 뒤, 백그라운드 재생이 아니면 플레이어를 종료하는 함수
     * */
    private boolean exitPlayer() {

        // Returns whether the activity is finishing. With background play on (the default), the
        // player keeps running, pending position 1 is set and only the list screen opens. With it
        // off, the list screen opens and this activity finishes, and onKeyDown passes Back to the
        // system.
        saveProgress();
        dismissTimerPopup();
        logHandler.post(this::hideContentList);

        if (PrefsHelper.getBooleanPref(context, "MovieBox", "PlayingBackground", true)) {
            ((MovieBoxApplication) getApplicationContext()).setPendingPosition(1);
            openMainScreen();
            return false;
        }

        openMainScreen();
        ((Activity) context).finish();
        return true;
    }

    private void applyRepeatMode() {
        // Maps the mode to the player, persists it as "play_repeat_mode" and, while playing,
        // restarts the controller's auto-hide timeout.
        switch (repeatMode) {
            case 0:
            case 1:
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
                break;
            case 2:
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
                break;
            case 3:
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
                break;
        }
        PrefsHelper.setIntPref(context, "MovieBox", "play_repeat_mode", repeatMode);
        refreshControls();
    }

    /*
    * 현재 재생중인 목록을 보여주는 아래 부분의 리스트 View 를 숨기는 함수
    * */
    private void hideContentList() {
        // Restores the control bar and refreshes the title, label and error image for the current
        // item.
        listShown = false;
        if (controlBar != null)
            controlBar.setVisibility(View.VISIBLE);
        updateItemInfo(currentIndex);
        listOverlay.setVisibility(View.INVISIBLE);
    }

    /*
    * 자동 회전 / 직접 회전 여부를 설정하여 화면 표시하는 함수
    * */
    private void applyRotationMode() {
        // This is a no-op until findViews has created the button.
        if (rotateButton == null)
            return;

        // The icon reflects three inputs: this activity's mode, the system auto-rotate setting and
        // the present orientation. A missing system setting counts as off.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean accelerator = false;
        try {
            if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1)
                accelerator = true;
        } catch (Settings.SettingNotFoundException ignored) {
        }
        if (autoRotate) {
            if (accelerator)
                rotateButton.setImageResource(2131231346);
            else if (portrait)
                rotateButton.setImageResource(2131231345);
            else
                rotateButton.setImageResource(2131231341);
            // Auto mode lets the sensor choose any orientation. Manual mode locks to the sensor
            // variant of whichever orientation the screen has now, so the device can still flip
            // within portrait or within landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            if (accelerator)
                rotateButton.setImageResource(2131231344);
            else if (portrait)
                rotateButton.setImageResource(2131231343);
            else
                rotateButton.setImageResource(2131231342);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        PrefsHelper.setBooleanPref(getApplicationContext(), "MovieBox", "play_rotate_mode", autoRotate);
    }

    private void dispatchPlayPause() {
        // Mirrors the controller's own play/pause button. Util's play action also prepares an idle
        // player and seeks an ended player back to its default position before playing.
        if (player != null) {
            int state = player.getPlaybackState();
            // Pauses only when the player is buffering or ready and set to play. Idle, ended or
            // paused states all take the play path.
            // ExoPlayer 의 play / pause 버튼 동작 (StyledPlayerControlView 와 같은 처리)
            if (state != Player.STATE_IDLE && state != Player.STATE_ENDED && player.getPlayWhenReady()) {
                Util.handlePauseButtonAction(player);
            } else {
                // Marks the play as user-started, so onIsPlayingChanged gives the controller its
                // short timeout.
                playDispatched = true;
                Util.handlePlayButtonAction(player);
            }
        }
    }

    private void applyShuffleMode() {
        // Persists the flag and applies it to the player. When shuffle is on, AppUtils builds a
        // new order from the item count and current index, and it is installed with seed 0; the
        // order is rebuilt on every call, including each preparePlayer.
        PrefsHelper.setBooleanPref(context, "MovieBox", "PlayShuffle", shuffleEnabled);
        player.setShuffleModeEnabled(shuffleEnabled);
        if (shuffleEnabled) {
            ArrayList<Integer> randomIndex = AppUtils.buildShuffleOrder(mediaItemCount, currentIndex);
            int[] shuffleOrder = new int[randomIndex.size()];
            for (int i = 0; i < randomIndex.size(); i++)
                shuffleOrder[i] = randomIndex.get(i);
            player.setShuffleOrder(new ShuffleOrder.DefaultShuffleOrder(shuffleOrder, 0L));
        }
    }

    private void showOptionsPopup(RecyclerView.Adapter<?> adapter, View anchor) {
        // Measures the list first, then dismisses and reshows the popup, so one that is already
        // open takes the new size and position. x is the window width minus the popup width minus
        // the margin, passed as the horizontal offset from the anchor.
        optionsList.setAdapter(adapter);
        measureOptionsPopup();
        optionsPopup.dismiss();
        int x = getWindow().getDecorView().getWidth() - optionsPopup.getWidth() - popupMargin;
        optionsPopup.showAsDropDown(anchor, x, 0);
    }

    /*
     * 저장된 재생 속도를 다시 적용하는 함수
     * */
    private void refreshPlaybackSpeed() {
        setPlaybackSpeed(Math.round(PrefsHelper.getFloatPref(context, "MovieBox", "PlaySpeed", 1.0F) * 100.0F));
    }

    private void enterPictureInPicture() {
        // Requires the PiP system feature. If the PiP app-op is not allowed, the PiP settings
        // screen for this package opens instead, when one resolves. Otherwise controller auto-show
        // is turned off, the surface is fixed to the video size and the aspect ratio is clamped
        // before entering.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsManager != null) {
                int sdk = Build.VERSION.SDK_INT;
                // From Android 10 the check is unsafeCheckOpNoThrow; older versions use
                // checkOpNoThrow.
                int mode = sdk >= Build.VERSION_CODES.Q
                        ? appOpsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), getPackageName())
                        : appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), getPackageName());
                if (mode != AppOpsManager.MODE_ALLOWED) {
                    Intent intent = new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS",
                            Uri.fromParts("package", getPackageName(), null));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                } else if (player != null) {
                    playerView.setControllerAutoShow(false);
                    playerView.hideController();
                    Format format = player.getVideoFormat();
                    if (format != null) {
                        View surfaceView = playerView.getVideoSurfaceView();
                        if (surfaceView instanceof SurfaceView)
                            ((SurfaceView) surfaceView).getHolder().setFixedSize(format.width, format.height);
                        Rational aspectRatio = DisplayUtil.getAspectRatio(format);
                        // On Android 13 devices with expanded PiP, a ratio outside 2.39:1..1:2.39
                        // is also passed unclamped as the expanded aspect ratio.
                        if (sdk >= Build.VERSION_CODES.TIRAMISU
                                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_EXPANDED_PICTURE_IN_PICTURE)
                                && (aspectRatio.floatValue() > maxAspectRatio.floatValue() || aspectRatio.floatValue() < minAspectRatio.floatValue())) {
                            ((PictureInPictureParams.Builder) pipBuilder).setExpandedAspectRatio(aspectRatio);
                        }
                        // Example: a video ratio of 3.0 is set as 2.39, and 0.3 as 100/239, about
                        // 0.42; ratios in between pass unchanged.
                        if (aspectRatio.floatValue() > maxAspectRatio.floatValue())
                            aspectRatio = maxAspectRatio;
                        else if (aspectRatio.floatValue() < minAspectRatio.floatValue())
                            aspectRatio = minAspectRatio;
                        ((PictureInPictureParams.Builder) pipBuilder).setAspectRatio(aspectRatio);
                    }
                    // With no video format, the builder's earlier parameters are used as they are.
                    enterPictureInPictureMode(((PictureInPictureParams.Builder) pipBuilder).build());
                }
            }
        }
    }

    /*
    * speed_up, slow_down 옵션 버튼을 눌렀을때 처리하는 함수
    *
    * */
    @SuppressLint("SetTextI18n")
    private void setPlaybackSpeed(int value) {

        // Takes a percentage. 150 sets the seek bar to 150, the player to 1.5x, the label to "1.50
        // x" and the "PlaySpeed" preference to 1.5; values of 0 or less become 1. Setting the seek
        // bar here does not loop back, because its listener reacts only to user changes.
        if (value <= 0)
            value = 1;
        speedSeekBar.setProgress(value);
        float speed = value / 100.0F;
        player.setPlaybackSpeed(speed);
        speedText.setText(String.format(Locale.US, "%.2f x", speed));
        PrefsHelper.setFloatPref(context, "MovieBox", "PlaySpeed", speed);
    }

    private void shutdownPlayer() {
        // The background service is stopped before the player it relies on is released.
        stopPlaybackService();
        releasePlayer();
    }

    private void hideErrorImage() {
        errorImage.setVisibility(View.GONE);
    }

    /*
    * Initialize PlayerView
    * */
    private void initialize() {

        // A banner is requested into overlayContainer unless the ad-free purchase exists. The
        // order of the steps below matters: views must exist before preferences and the player are
        // applied, applyPreferences loads repeat and shuffle before preparePlayer uses them, and
        // applyIntentExtras needs the player that preparePlayer builds.
        if (MovieBoxApplication.getInstance().bannerManager != null && !MovieBoxApplication.getInstance().isAdOffPurchased()) {
            MovieBoxApplication.getInstance().bannerManager.forceLoadActivityBanner(this, overlayContainer);
        }

        // Each new activity starts with no pending index.
        PrefsHelper.setIntPref(context, "MovieBox", "current_idx", -1);

        registerActionReceiver();
        findViews();
        applyPreferences();
        preparePlayer();
        applyIntentExtras();
        setupContentList();

        autoRotate = PrefsHelper.getBooleanPref(getApplicationContext(), "MovieBox", "play_rotate_mode", true);
        applyRotationMode();
    }

    private void setTitleText(String text) {
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    private void registerActionReceiver() {
        // On Android 13 and later the receiver is registered as not exported. Older versions
        // require senders to hold the AppUtils permission. Any failure is swallowed and leaves the
        // receiver unregistered.
        try {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.lornelio.moviebox.player.finished");
            filter.addAction("com.lornelio.moviebox.rename.content");
            filter.addAction("com.lornelio.moviebox.contents.deleted");
            filter.addAction("com.lornelio.moviebox.banner.ad.loaded");
            filter.addAction("com.lornelio.moviebox.incoming.call");
            filter.addAction("com.lornelio.moviebox.call.ended");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(eventReceiver, filter, AppUtils.receiverPermission(this), null);
        } catch (Exception ignored) {
        }
    }

    private void showErrorImage() {
        errorImage.setVisibility(View.VISIBLE);
    }

    /*
    * 현재 재생 중인 목록 리스트 새롭게 설정
    * */
    private void setupContentList() {

        // Creates a new layout manager and adapter each time. It is called on first setup and
        // after the list contents change without an adapter.
        contentList.setLayoutManager(new LinearLayoutManager(context));
        contentList.setItemAnimator(new DefaultItemAnimator());

        ContentListAdapter adapter = listAdapter = new ContentListAdapter();
        contentList.setAdapter(adapter);
    }

    private void showLockPanel() {
        lockPanel.setRootVisibility(View.VISIBLE);
    }

    /*
    * 미디어 관련 Broadcast , Notification 등 처리해주는 MediaSession 설정하는 함수
    * */
    private void setupMediaSession() {
        // An active session is only rebound to the current player; an inactive or missing one is
        // replaced. The connector exposes the playback actions in the given mask, and the queue
        // navigator gives each window fixed title and subtitle text, with the window index in the
        // description.
        MediaSessionCompat session = mediaSession;
        // An active session is kept and only bound to the current player, so repeated
        // preparePlayer calls do not create a second one.
        if (session != null && session.isActive()) {
            if (mediaSessionConnector != null)
                mediaSessionConnector.setPlayer(player);
            return;
        }

        mediaSession = new MediaSessionCompat(this, getPackageName());
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        mediaSessionConnector.setPlayer(player);
        mediaSessionConnector.setEnabledPlaybackActions(2360143L);

        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            @NonNull
            public MediaDescriptionCompat getMediaDescription(@NonNull Player player, int windowIndex) {
                return new MediaDescriptionCompat.Builder().setTitle("MediaDescription title")
                        .setDescription("MediaDescription description for " + windowIndex)
                        .setSubtitle("MediaDescription subtitle").build();
            }
        });

        mediaSession.setActive(true);
    }

    /*
    * 미디어 재생 속도를 배정하는 팝업을 띄우는 함수
    *
    * */
    private void showSpeedPopup() {

        // Any open speed popup is dismissed and rebuilt. Its width is the screen width minus 400
        // px outside portrait or minus 80 px in portrait, so a 1080 px wide portrait screen gets
        // 1000 px. It is shown at the bottom centre of the player view.
        playerView.hideController();
        PopupWindow pop = speedPopup;
        if (pop != null) {
            pop.dismiss();
            speedPopup = null;
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int margin = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 400 : 80;

        speedPopup = new PopupWindow(speedPanel, size.x - margin, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        speedPopup.update();

        speedPopup.setOutsideTouchable(true);
        speedPopup.setFocusable(true);
        speedPopup.setBackgroundDrawable(new ColorDrawable(0));
        if (!speedPopup.isShowing()) {
            PlayerControls video = playerView;
            if (video != null) {
                speedPopup.showAtLocation(video, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }

    private void setupOptions() {
        // Builds the four menu rows, whose positions handleMenuAction and updateOptionsMenu rely
        // on, the list that hosts them and a focusable popup that closes on an outside touch.
        String[] actions = new String[]{
                getResources().getString(2131951968),
                getResources().getString(2131952329),
                getResources().getString(2131952330),
                getResources().getString(2131951967)};
        Drawable[] icons = new Drawable[]{
                ResourcesCompat.getDrawable(getResources(), 2131231189, null),
                ResourcesCompat.getDrawable(getResources(), 2131231287, null),
                ResourcesCompat.getDrawable(getResources(), 2131231187, null),
                ResourcesCompat.getDrawable(getResources(), 2131231294, null)};
        optionsAdapter = new OptionsAdapter(actions, icons);
        popupMargin = getResources().getDimensionPixelSize(2131165388);
        optionsList = (RecyclerView) LayoutInflater.from(context).inflate(2131558653, null);
        optionsList.setAdapter(optionsAdapter);
        optionsList.setLayoutManager(new LinearLayoutManager(context));

        optionsPopup = new PopupWindow(optionsList, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        optionsPopup.setOutsideTouchable(true);
        optionsPopup.setFocusable(true);
        optionsPopup.setBackgroundDrawable(new ColorDrawable(0));
    }

    /*
    * 현재 재생중인 목록을 보여주는 아래 부분의 리스트 View 를 보여주는 함수
    * */
    @SuppressLint("NotifyDataSetChanged")
    private void showContentList() {
        // Opens the list overlay in place of the control bar and rebinds the rows. It scrolls only
        // when the current item is at or beyond either visible edge, so a current item already in
        // view does not move.
        listShown = true;
        if (controlBar != null)
            controlBar.setVisibility(View.GONE);
        errorImage.setVisibility(View.GONE);
        listOverlay.setVisibility(View.VISIBLE);

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        final LinearLayoutManager layoutManager = (LinearLayoutManager) contentList.getLayoutManager();
        if (layoutManager != null) {
            if (currentIndex >= layoutManager.findLastVisibleItemPosition())
                contentList.smoothScrollToPosition(currentIndex);
            if (currentIndex <= layoutManager.findFirstVisibleItemPosition())
                contentList.smoothScrollToPosition(currentIndex);
        }
        showLockPanel();
    }

    private void setupSpeedPanel() {
        // Builds the content of the speed popup. The plus, minus and reset buttons go to onClick,
        // and user moves of the seek bar over 0..400 call setPlaybackSpeed, which turns 0 into 1.
        speedPanel = (LinearLayout) getLayoutInflater().inflate(2131558706, null);
        speedText = speedPanel.findViewById(2131363217);
        speedSeekBar = speedPanel.findViewById(2131363035);

        final ImageView speedUpButton = speedPanel.findViewById(2131362550);
        final ImageView speedDownButton = speedPanel.findViewById(2131362539);
        final ImageView resetButton = speedPanel.findViewById(2131362547);

        speedUpButton.setOnClickListener(this);
        speedDownButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    setPlaybackSpeed(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        speedSeekBar.setMax(400);
    }

    /*
    * 미디어 재생 종료 시간을 설정하기 위한 팝업창을 띄워주는 함수
    *
    * */
    private void showTimerPopup() {
        // The popup is given 1 when a timer is running and 0 otherwise, and it reports back
        // through onTimerSelected or onCancel. The parent activity is used as its context when
        // there is one.
        PopupWindow popup = timerPopup;
        if (popup != null) {
            popup.dismiss();
            timerPopup = null;
        }
        timerPopup = new TimerPopup(getParent() == null ? this : getParent(), this, toggleFlag ? 1 : 0,
                getString(2131951967), 86400);
        timerPopup.update();
        if (!timerPopup.isShowing()) {
            PlayerControls video = playerView;
            if (video != null) {
                timerPopup.showAtLocation(video, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }

    /**
     * 저장된 반복, 셔플, 제스처 설정을 적용하는 함수
     */
    private void applyPreferences() {
        // "UpDown" (default 2) sets the vertical gestures: 0 none, 1 brightness, 2 volume, 3 both.
        // "LeftRight" (default 2) sets the horizontal ones: 0 none, 1 player-view seeking, 2
        // overlay jumps only. Any other value leaves the current settings as they are.
        repeatMode = PrefsHelper.getIntPref(context, "MovieBox", "play_repeat_mode", 1);
        shuffleEnabled = PrefsHelper.getBooleanPref(context, "MovieBox", "PlayShuffle", false);
        if (playerView != null) {
            switch (PrefsHelper.getIntPref(context, "MovieBox", "UpDown", 2)) {
                case 0:
                    playerView.setEnableControlBrightness(false);
                    playerView.setEnableControlVolume(false);
                    break;
                case 1:
                    playerView.setEnableControlBrightness(true);
                    playerView.setEnableControlVolume(false);
                    break;
                case 2:
                    playerView.setEnableControlBrightness(false);
                    playerView.setEnableControlVolume(true);
                    break;
                case 3:
                    playerView.setEnableControlBrightness(true);
                    playerView.setEnableControlVolume(true);
                    break;
            }
        }
        switch (PrefsHelper.getIntPref(context, "MovieBox", "LeftRight", 2)) {
            case 0:
                playerView.setSeekEnabled(false);
                overlay.setEnableJump(false);
                break;
            case 1:
                playerView.setSeekEnabled(true);
                overlay.setEnableJump(false);
                break;
            case 2:
                playerView.setSeekEnabled(false);
                overlay.setEnableJump(true);
                break;
        }
    }

    private void startPlaybackService() {
        // Starts the service at most once per activity while serviceIntent is null, and only with
        // background play on. Android 8 and later require the foreground-start call. Once set,
        // serviceIntent also tells onStart and onStop to bind and unbind.
        if (!PrefsHelper.getBooleanPref(context, "MovieBox", "PlayingBackground", true) || serviceIntent != null)
            return;
        serviceIntent = new Intent(this, PlaybackService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MovieBoxApplication.getInstance().startForegroundService(serviceIntent);
            return;
        }
        MovieBoxApplication.getInstance().startService(serviceIntent);
    }

    /*
    * 기본환경을 설정하기 위한 함수
    * playerView, TimeBar, PictureInPicture, PlaybackSpeed, ContentList, ... etc..
    * */
    private void findViews() {

        // Wires the view tree, builds the PiP, resize and rotate buttons, attaches the scrub,
        // inset, visibility and gesture listeners, and creates the option and speed popups. It has
        // to run before preparePlayer and applyPreferences, which use these views.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        playerView = findViewById(2131363262);
        View playPauseButton = findViewById(2131362161);
        View listButton = findViewById(2131362015);
        View closeButton = findViewById(2131362012);
        playerView.setShowNextButton(true);
        playerView.setShowPreviousButton(true);
        playerView.setShowFastForwardButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowShuffleButton(false);
        // Controller show and hide are driven by code here rather than by taps or auto-show.
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerAutoShow(false);
        ((DoubleTapPlayerView) playerView).setDoubleTapEnabled(false);
        errorImage = findViewById(2131362510);

        timeBar = playerView.findViewById(2131362165);
        // Ad markers are made fully transparent and played ad markers a dimmed white.
        timeBar.setAdMarkerColor(Color.argb(0, 255, 255, 255));
        timeBar.setPlayedAdMarkerColor(Color.argb(152, 255, 255, 255));
        // Scrubbing pauses playback and pins the controller, seeks as the thumb moves and, on
        // release, resumes only if it was playing before.
        timeBar.addListener(new TimeBar.OnScrubListener() {

            @Override
            public void onScrubMove(TimeBar bar, long position) {
                onScrub(position);
            }

            @Override
            public void onScrubStart(TimeBar bar, long position) {
                if (player == null)
                    return;
                wasPlaying = player.isPlaying();
                if (wasPlaying)
                    player.pause();
                showSeekPreview = false;
                scrubbing = true;
                pendingSeek = true;
                playerView.setControllerShowTimeoutMs(-1);
                scrubStartPosition = player.getCurrentPosition();
                // CLOSEST_SYNC lets scrub seeks land on keyframes, which is quicker than exact
                // seeks while dragging.
                player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
                onScrub(position);
            }

            @Override
            public void onScrubStop(TimeBar bar, long position, boolean canceled) {
                // Clears the delta text shown during the scrub.
                playerView.setCustomErrorMessage(null);
                scrubbing = false;
                if (wasPlaying) {
                    wasPlaying = false;
                    playerView.setControllerShowTimeoutMs(3500);
                    if (player != null)
                        player.setPlayWhenReady(true);
                }
            }
        });

        // The PiP button is created only if an initial play action (control type 1) could be
        // installed.
        if (DisplayUtil.isPipSupported(this)) {

            pipBuilder = PipParamsFactory.create();

            if (setPictureInPictureAction(2131231336, 2131951792, 1, 1)) {
                pipButton = new ImageButton(this, null, 0, 2132017463);
                pipButton.setContentDescription(getString(2131951719));
                pipButton.setImageResource(2131231335);
                pipButton.setOnClickListener(this::onPipClick);
            }
        }

        final int resizeMode = PrefsHelper.getIntPref(context, "MovieBox", "player_resize_mode", 0);
        resizeButton = new ImageButton(this, null, 0, 2132017463);
        resizeButton.setId(2147483547);
        resizeButton.setContentDescription(getString(2131951719));
        playerView.setResizeMode(resizeMode);
        updateResizeIcon();
        resizeButton.setOnClickListener(this::onResizeClick);

        rotateButton = new ImageButton(this, null, 0, 2132017463);
        rotateButton.setContentDescription(getString(2131951720));
        updateRotateIcon();
        rotateButton.setOnClickListener(this::onRotateClick);

        controlBar = playerView.findViewById(2131363155);
        countdownText = playerView.findViewById(2131363229);
        titleText = playerView.findViewById(2131363238);
        listOverlay = findViewById(2131363009);
        contentList = findViewById(2131363027);

        listButton.setOnClickListener(this::onListClick);
        closeButton.setOnClickListener(this::onExitClick);

        final LinearLayout listControlPanel = listOverlay.findViewById(2131362879);
        // Without this panel lockPanel stays null; updateIndexLabel checks for that.
        if (listControlPanel == null)
            lockPanel = null;
        else {
            listControlPanel.setBackground(new ColorDrawable(ContextCompat.getColor(context, ThemeColors.getAccentColorRes())));
            lockPanel = new RowViews(listControlPanel);
            lockPanel.detail.setOnClickListener(this::onListCloseClick);
            // Consumes touches on the panel so they do not reach the player view beneath.
            lockPanel.root.setOnTouchListener((view, event) -> true);
        }

        controlView = playerView.findViewById(2131362141);
        // Insets reaching the controller are handled by applyWindowInsets.
        controlView.setOnApplyWindowInsetsListener(this::applyWindowInsets);

        // StyledPlayerControlView 의 trackNameProvider 를 교체
        try {
            final CustomTrackNameProvider trackNameProvider = new CustomTrackNameProvider(getResources());
            final Field field = StyledPlayerControlView.class.getDeclaredField("trackNameProvider");
            field.setAccessible(true);
            field.set(controlView, trackNameProvider);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }

        playPauseButton.setOnClickListener(this::onPlayPauseClick);

        // Consumes every touch on this view so it does not pass through to what lies below.
        findViewById(2131362136).setOnTouchListener((view, event) -> true);

        playerListener = new PlayerListener();

        BrightnessController brightnessController = new BrightnessController(this);
        // Applies the brightness the controller reports as current before handing the controller
        // to the player view.
        brightnessController.setScreenBrightness(brightnessController.getScreenBrightness());
        playerView.setBrightnessControl(brightnessController);

        // Two default controls are removed, and the menu button is moved out of this container
        // into a horizontally scrolling row with the PiP, resize and rotate buttons.
        final LinearLayout rightControls = playerView.findViewById(2131362135);
        rightControls.removeView(rightControls.findViewById(2131362175));
        setupOptions();
        menuButton = rightControls.findViewById(2131362170);
        rightControls.removeView(menuButton);
        menuButton.setOnClickListener(this::onMenuClick);
        rightControls.removeView(rightControls.findViewById(2131362172));

        HorizontalScrollView scrollView = (HorizontalScrollView) getLayoutInflater().inflate(2131558626, null);
        LinearLayout scrollPanel = scrollView.findViewById(2131362058);
        rightControls.addView(scrollView);

        if (DisplayUtil.isPipSupported(this)) {
            if (pipButton != null)
                scrollPanel.addView(pipButton);
        }

        scrollPanel.addView(resizeButton);
        scrollPanel.addView(rotateButton);
        scrollPanel.addView(menuButton);

        // Scrolling the row counts as activity and restarts the controller timeout while playing.
        scrollView.setOnScrollChangeListener(this::onScrollChanged);

        playerView.setControllerVisibilityListener((StyledPlayerView.ControllerVisibilityListener) this::onControllerVisibilityChanged);

        overlay = findViewById(2131363289);
        // Both preferences are stored as strings and parsed here; a non-numeric value throws
        // NumberFormatException.
        int sendTime = Integer.parseInt(PrefsHelper.getStringPref(context, "MovieBox", "BetweenSendTime", "10"));
        int returnTime = Integer.parseInt(PrefsHelper.getStringPref(context, "MovieBox", "BetweenReturnTime", "10"));
        overlay.setReturnDelay(returnTime);
        overlay.setSendDelay(sendTime);
        // The double-tap overlay becomes opaque when shown and fades out over 300 ms when its
        // animation ends, then hides and resets its alpha for the next use.
        overlay.setListener(new YouTubeOverlay.OverlayListener() {
            @Override
            public void onShow() {
                overlay.setAlpha(1.0F);
                overlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd() {
                overlay.animate().alpha(0.0F).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        overlay.setVisibility(View.GONE);
                        overlay.setAlpha(1.0F);
                    }
                });
            }
        });

        setupSpeedPanel();

        // The initial list state follows the layout's visibility.
        listShown = contentList.getVisibility() == View.VISIBLE;
    }

    private void stopPlaybackService() {
        Intent stopServiceIntent = new Intent();
        stopServiceIntent.setClass(this, PlaybackService.class);
        stopService(stopServiceIntent);
    }

    /*
    * Exoplayer 에 미디어들을 추가, 설정하고 Player 에 전달하는 함수
    *
    * */
    private void preparePlayer() {

        // A pending "current_idx" becomes currentIndex. The previous player, if any, loses the
        // listener and its items before a new one is taken from PlayerProvider.
        if (PrefsHelper.getIntPref(context, "MovieBox", "current_idx", -1) != -1)
            currentIndex = PrefsHelper.getIntPref(context, "MovieBox", "current_idx", -1);

        if (player != null) {
            player.removeListener(playerListener);
            player.clearMediaItems();
        }

        player = PlayerProvider.create();

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();

        // Passing true makes the player manage audio focus itself.
        player.setAudioAttributes(audioAttributes, true);

        ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
        // When an item has no backdrop URL, or is an M3U8 item, it needs at least one tag, because
        // the first tag is read as its path.
        for (int i = 0; i < contentItems.size(); i++) {
            ContentItemData item = contentItems.get(i);
            // Each item's URI is its media URI if set, else its first tag as a file path. M3U8
            // items use the first tag raw. The tag is read back in onMediaItemTransition.
            String uri = !TextUtils.isEmpty(item.getBackdropUrl()) ? item.getBackdropUrl()
                    : ImageDownloader.Scheme.FILE.wrap((String) item.getTags().get(0));
            if (MediaUtils.isM3u8Item(item))
                uri = (String) item.getTags().get(0);

            mediaItems.add(new MediaItem.Builder()
                    .setUri(uri)
                    .setTag(item)
                    .build());
        }
        player.addMediaItems(mediaItems);
        // Kept in a field for the index label and the shuffle order.
        mediaItemCount = player.getMediaItemCount();

        overlay.setPlayer(player);

        playerView.setPlayer(player);
        // The controller does not auto-hide until playback starts, when onIsPlayingChanged sets a
        // timeout.
        playerView.setControllerShowTimeoutMs(-1);
        // 0x33FFFFFF is white at alpha 0x33, about 20 percent.
        timeBar.setBufferedColor(0x33FFFFFF);
        updateResizeIcon();
        if (loudnessEnhancer != null)
            loudnessEnhancer.release();
        // Creating the enhancer can throw on some audio sessions; the failure is ignored.
        try {
            loudnessEnhancer = new LoudnessEnhancer(player.getAudioSessionId());
        } catch (RuntimeException ignored) {
        }
        awaitingFirstReady = true;
        // Announces the new audio session so that audio effect apps can attach to it.
        setAudioEffectSession(true);

        ((DoubleTapPlayerView) playerView).setDoubleTapEnabled(true);

        // Pauses when audio becomes noisy, for example when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);

        player.addListener(playerListener);

        player.prepare();

        // Repeat and shuffle are applied after prepare, using the fields that applyPreferences
        // loaded.
        applyRepeatMode();
        applyShuffleMode();

        refreshControlIcons();
        setupMediaSession();
    }

    private void refreshControlIcons() {
        updateRotateIcon();
        updateResizeIcon();
        updateSpeedSubtitle();
        updateOptionsMenu();
    }

    private boolean isSameContent(ContentItemData oldContent, ContentItemData newContent) {
        // Two items match when their getTitle values and tag lists are equal and their subtitles
        // are either both empty or equal. For example, null against "" matches, and "a" against
        // null does not.
        if (!oldContent.getTitle().equals(newContent.getTitle()))
            return false;

        if (!oldContent.getTags().equals(newContent.getTags()))
            return false;

        String oneSubtitle = oldContent.getSubtitle();
        String twoSubtitle = newContent.getSubtitle();

        if (TextUtils.isEmpty(oneSubtitle) && TextUtils.isEmpty(twoSubtitle))
            return true;

        return !TextUtils.isEmpty(oneSubtitle) && !TextUtils.isEmpty(twoSubtitle) && oneSubtitle.equals(twoSubtitle);
    }

    private void updateRotateIcon() {
        // Makes the same icon choice as applyRotationMode without changing the orientation or the
        // preference; onConfigurationChanged and refreshControlIcons use it.
        if (rotateButton != null) {
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            boolean accelerator = false;
            try {
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1)
                    accelerator = true;
            } catch (Settings.SettingNotFoundException ignored) {
            }
            if (!autoRotate) {
                if (accelerator)
                    rotateButton.setImageResource(2131231344);
                else if (portrait)
                    rotateButton.setImageResource(2131231343);
                else
                    rotateButton.setImageResource(2131231342);
            } else if (accelerator)
                rotateButton.setImageResource(2131231346);
            else if (portrait)
                rotateButton.setImageResource(2131231345);
            else
                rotateButton.setImageResource(2131231341);
        }
    }

    private boolean isSamePlaylist(ArrayList<ContentItemData> playlist1, ArrayList<ContentItemData> playlist2) {
        // Two lists match only when both are non-empty, equal in size and equal pair by pair in
        // order. An empty list never matches, so restorePlaylist rebuilds the player in that case.
        if (playlist1 != null && !playlist1.isEmpty() && playlist2 != null && !playlist2.isEmpty()
                && playlist1.size() == playlist2.size()) {
            for (int i = 0; i < playlist1.size(); i++) {
                if (!isSameContent(playlist1.get(i), playlist2.get(i)))
                    return false;
            }
            return true;
        }
        return false;
    }

    private void onPipClick(View view) {
        enterPictureInPicture();
    }

    private void updateSpeedSubtitle() {

        // Shows the stored speed, not the player's own value, as the subtitle of the speed row;
        // for example 1.25 appears as "1.25 x".
        if (player == null)
            return;
        float speed = PrefsHelper.getFloatPref(context, "MovieBox", "PlaySpeed", 1.0F);
        optionsAdapter.setSubTextAtPosition(0, String.format(Locale.US, "%.2f x", speed));
    }

    /*
    * 재생목록 리스트의 옵션 메뉴 버튼을 눌렀을때 처리 함수
    * */
    private void onMenuClick(View view) {
        showOptionsPopup(optionsAdapter, menuButton);
    }

    private void playContent(ContentItemData item) {
        // Makes the given item current. Its index is found by getTitle value (0 when none
        // matches), the item is published to the application and the playlist source, and the app
        // is told to select it. The title, label and resume position are then refreshed. It runs
        // on every media item transition.
        int index = 0;
        for (int i = 0; i < contentItems.size(); i++) {
            if (Objects.equals(item.getTitle(), contentItems.get(i).getTitle())) {
                index = i;
                break;
            }
        }
        if (contentItems.get(index).getEpisodeCount() == 1) {
            Intent intent = new Intent("com.lornelio.moviebox.refresh.new.flag");
            intent.setPackage("com.lornelio.moviebox");
            intent.putExtra("ContentHid", contentItems.get(index).getTitle());
            sendBroadcast(intent);
        }
        if (contentItems != null && contentItems.size() > index) {
            MovieBoxApplication.getInstance().setCurrentContent(contentItems.get(index));
            if (MovieBoxApplication.getInstance().getPlaylistSource().contains("FromPlayList"))
                updatePlaylistIndex(index);
        }
        if (contentItems != null && contentItems.size() > index) {
            MovieBoxApplication.getInstance().setCurrentContent(contentItems.get(index));
            if (MovieBoxApplication.getInstance().getPlaylistSource().contains("FromPlayList"))
                updatePlaylistIndex(index);
            sendBroadcast(new Intent("com.lornelio.moviebox.select.content").setPackage("com.lornelio.moviebox"));
        }
        currentIndex = index;
        updateItemInfo(index);
        restoreResumePosition();
    }

    private void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Scrolling the button row restarts the controller's auto-hide while playing.
        refreshControls();
    }

    /*
     * 옵션 메뉴의 셔플, 반복 아이콘을 갱신하는 함수
     * */
    @SuppressLint("NotifyDataSetChanged")
    private void updateOptionsMenu() {
        // Only the icons change here; the row labels stay the same string resources.
        if (shuffleEnabled) {
            optionsAdapter.setOption(2, getResources().getString(2131952330), ResourcesCompat.getDrawable(getResources(), 2131231188, null));
        } else {
            optionsAdapter.setOption(2, getResources().getString(2131952330), ResourcesCompat.getDrawable(getResources(), 2131231187, null));
        }
        switch (repeatMode) {
            case 0:
                optionsAdapter.setOption(1, getResources().getString(2131952329), ResourcesCompat.getDrawable(getResources(), 2131231289, null));
                break;
            case 1:
                optionsAdapter.setOption(1, getResources().getString(2131952329), ResourcesCompat.getDrawable(getResources(), 2131231287, null));
                break;
            case 2:
                optionsAdapter.setOption(1, getResources().getString(2131952329), ResourcesCompat.getDrawable(getResources(), 2131231288, null));
                break;
            case 3:
                optionsAdapter.setOption(1, getResources().getString(2131952329), ResourcesCompat.getDrawable(getResources(), 2131231290, null));
                break;
        }
        optionsAdapter.notifyDataSetChanged();
    }

    private void onControllerVisibilityChanged(int visibility) {
        // Keeps the flags and immersive mode in step with the controller. The banner container is
        // hidden while the controls show. A pending resetTimeout restores the 3.5 s timeout when
        // playing, or pins the controller when paused. Visible controls move focus to the
        // play/pause button for key navigation.
        controlsVisible = visibility == View.VISIBLE;
        overlayContainer.setVisibility(controlsVisible ? View.INVISIBLE : View.VISIBLE);

        controllerFullyVisible = playerView.isControllerFullyVisible();
        if (resetTimeout) {
            resetTimeout = false;
            if (player != null && player.isPlaying())
                playerView.setControllerShowTimeoutMs(3500);
            else
                playerView.setControllerShowTimeoutMs(-1);
        }

        DisplayUtil.setImmersiveMode(this, playerView, visibility == View.VISIBLE);
        if (visibility == View.VISIBLE) {
            findViewById(2131362161).requestFocus();
        }
    }

    private void measureOptionsPopup() {
        // The popup's width and height are the list's natural size, capped at the window size
        // minus twice the margin. With a 1080 px window and a 24 px margin, the width is at most
        // 1032.
        optionsList.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = getWindow().getDecorView().getWidth() - popupMargin * 2;
        int optionsWidth = Math.min(optionsList.getMeasuredWidth(), width);
        optionsPopup.setWidth(optionsWidth);
        int height = Math.min(getWindow().getDecorView().getHeight() - popupMargin * 2, optionsList.getMeasuredHeight());
        optionsPopup.setHeight(height);
    }

    /*
    * 현재 재생중인 미디어의 크기조정 버튼을 눌렀을때 처리하기 위한 함수
    * */
    private void onResizeClick(View view) {
        // Any zoom scale is reset before the mode changes. The modes cycle 0 → 4 → 3 → 0, any
        // other mode returns to 0, and each change shows an on-screen message.
        playerView.setScale(1.0F);
        switch (playerView.getResizeMode()) {
            case 0:
                playerView.setResizeMode(4);
                DisplayUtil.showOverlayMessage(playerView, getString(2131952489));
                break;
            case 4:
                playerView.setResizeMode(3);
                DisplayUtil.showOverlayMessage(playerView, getString(2131952490));
                break;
            default:
                playerView.setResizeMode(0);
                DisplayUtil.showOverlayMessage(playerView, getString(2131952491));
                break;
        }
        updateResizeIcon();
        refreshControls();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void updateItemInfo(int index) {
        // -1 means no current item, so nothing is shown.
        if (index == -1)
            return;

        // The label is 1-based: index 2 of 10 shows "3 / 10".
        updateIndexLabel(index + 1 + " / " + mediaItemCount);
        setTitleText(contentItems.get(index).getSummary());

        String poster = contentItems.get(index).getAuthor();
        File file = new File(poster);
        if (!MediaUtils.isHlsType(poster) && !TextUtils.isEmpty(poster) && !file.exists()
                && (poster.contains(".mp3") || poster.contains("audio")))
            showErrorImage();
        else
            hideErrorImage();
        if (listShown) {
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }

    /*
    * 회전 버튼을 눌렀을때 자동으로 회전하는지 직접 회전하는지 설정한다.
    * */
    private void onRotateClick(View view) {
        // Each tap flips between the sensor-driven and the locked mode and reapplies it at once.
        autoRotate = !autoRotate;
        applyRotationMode();
    }

    private void updateResizeIcon() {
        // The icon follows the same three cases as onResizeClick: mode 0, mode 4 and everything
        // else.
        switch (playerView.getResizeMode()) {
            case 0:
                resizeButton.setImageResource(2131231245);
                break;
            case 4:
                resizeButton.setImageResource(2131231306);
                break;
            default:
                resizeButton.setImageResource(2131231304);
                break;
        }
    }

    void setAudioEffectSession(boolean open) {

        // Announces the player's audio session to audio effect apps with the standard open and
        // close broadcasts; the content type is sent only on open. A SecurityException from
        // sending is ignored.
        Intent intent = new Intent(open ? AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION
                : AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, player.getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
        if (open)
            intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MOVIE);
        try {
            sendBroadcast(intent);
        } catch (SecurityException ignored) {
        }
    }

    public void releasePlayer() {
        // Closes the effect session and the media session while the player still exists, and
        // records wasPlaying. It then releases the static player, sets it to null and releases
        // PlayerProvider.
        if (player != null) {
            setAudioEffectSession(false);
            MediaSessionCompat session = mediaSession;
            if (session != null) {
                session.release();
            }
            if (player.isPlaying()) {
                wasPlaying = true;
            }
            player.removeListener(playerListener);
            player.clearMediaItems();
            player.release();
            player = null;
            PlayerProvider.release();
        }
    }

    void onScrub(long scrubPosition) {
        // Example: a scrub that starts at 30000 ms and moves to 30500 shows nothing. At 32000 the
        // delta of 2000 exceeds 1 s, so the overlay shows and stays for the rest of the scrub. The
        // seek goes through only while pendingSeek is set.
        long delta = scrubPosition - scrubStartPosition;
        if (Math.abs(delta) > 1000L)
            showSeekPreview = true;

        if (showSeekPreview) {
            playerView.showSeekOverlay();
            playerView.setCustomErrorMessage(DisplayUtil.formatSeekDelta(delta));
        }

        if (pendingSeek) {
            pendingSeek = false;
            if (player != null)
                player.seekTo(scrubPosition);
        }
    }

    void refreshControls() {
        // Restarts the 3.5 s auto-hide only while playing; a paused controller keeps its current
        // timeout.
        if (player != null && player.isPlaying())
            playerView.setControllerShowTimeoutMs(3500);
    }

    /**
     * 재생목록이 Playlist 에서 열렸는지 여부에 따라 해당 목록 화면을 열어주는 함수
     */
    public void openMainScreen() {

        // Opens the playlist detail screen when the playlist source contains "FromPlayList",
        // otherwise the main screen.
        String startWith = MovieBoxApplication.getInstance().getPlaylistSource();
        Intent mainScreen = new Intent();
        if (startWith.contains("FromPlayList"))
            mainScreen.setClass(context, PlaylistDetailActivity.class);
        else
            mainScreen.setClass(context, MainActivity.class);
        startActivity(mainScreen);
    }

    @Override
    public void onTimerSelected(int flag, int timerDuration) {
        // Flag 0 with a positive duration starts a countdown of that many seconds and flips
        // toggleFlag. Flag 0 with a non-positive duration clears the timer and returns before the
        // flip. Any other flag cancels the countdown, hides its text and flips toggleFlag.
        dismissTimerPopup();

        if (flag == 0) {
            if (timerDuration <= 0) {
                countdownSeconds = 0;
                toggleFlag = false;
                return;
            }
            countdownSeconds = timerDuration;
            countdownHandler.post(countdownTask);
        } else {
            countdownSeconds = 0;
            countdownHandler.removeCallbacks(countdownTask);
            countdownText.setVisibility(View.GONE);
        }
        toggleFlag = !toggleFlag;
    }

    void refreshSubtitleSize() {
        // Reapplies the subtitle size for the current orientation, used when leaving PiP.
        setSubtitleSizeForOrientation(getResources().getConfiguration().orientation);
    }

    /**
     * 화면 방향에 따라 자막 크기를 설정하는 함수
     * **/
    void setSubtitleSizeForOrientation(int orientation) {
        // Landscape uses a fraction of 0.0533. Other orientations divide it by the ratio of the
        // screen's long side to its short side: 2400 by 1080 gives about 2.22, so the fraction is
        // about 0.024.
        StyledPlayerView video = playerView;
        if (video != null) {
            SubtitleView subtitleView = video.getSubtitleView();
            if (subtitleView != null) {
                float size = 0.0533F;
                if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    float ratio = (float) displayMetrics.heightPixels / displayMetrics.widthPixels;
                    size = 0.0533F / (ratio < 1.0F ? 1.0F / ratio : ratio);
                }
                subtitleView.setFractionalTextSize(size);
            }
        }
    }

    public void dismissTimerPopup() {
        // Only a popup that is showing is dismissed and dropped.
        PopupWindow popup = timerPopup;
        if (popup != null && popup.isShowing()) {
            timerPopup.dismiss();
            timerPopup = null;
        }
    }

    void setSubtitleSmall() {
        // Used on entering PiP; 0.1066 is twice the landscape fraction.
        StyledPlayerView video = playerView;
        if (video != null) {
            SubtitleView subtitleView = video.getSubtitleView();
            if (subtitleView != null) {
                subtitleView.setFractionalTextSize(0.1066F);
            }
        }
    }

    @Override
    public void onCancel() {
        dismissTimerPopup();
    }

    @Override
    public void onClick(View v) {
        // Buttons in the speed panel: reset sets 100 (1.00x), and minus and plus step by 5
        // percentage points through adjustSpeed.
        if (v.getId() == 2131362547) {
            setPlaybackSpeed(100);
            return;
        }
        if (v.getId() == 2131362539) {
            adjustSpeed(-5);
            return;
        }
        if (v.getId() == 2131362550) {
            adjustSpeed(5);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The speed popup's width was computed for the old screen size, so an open popup is
        // dismissed. The banner state and rotate icon then follow the new orientation.
        super.onConfigurationChanged(newConfig);

        PopupWindow popup = speedPopup;
        if (popup != null && popup.isShowing()) {
            speedPopup.dismiss();
        }

        updateCoverVisibility();
        updateRotateIcon();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On Android 12 and later the window draws under the system bars, which leaves the insets
        // to applyWindowInsets. Without an intent, or with an empty selection, the main screen
        // opens and this activity finishes before any player is built.
        super.onCreate(savedInstanceState);
        setContentView(2131558438);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Window window = getWindow();
            if (window != null) {
                window.setDecorFitsSystemWindows(false);
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null)
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
            }
        }

        context = this;
        self = this;
        overlayContainer = findViewById(2131361918);
        if (getIntent() == null) {
            openMainScreen();
            finish();
            return;
        }
        // A copy is made, so later changes to the shared selection do not alter this list.
        contentItems = new ArrayList<ContentItemData>(ContentSelection.getInstance().getSelected());
        if (contentItems.isEmpty()) {
            openMainScreen();
            finish();
            return;
        }

        MovieBoxApplication.getInstance().setContentItems(contentItems);
        initialize();
    }

    @Override
    protected void onDestroy() {
        // Each step is guarded on its own, so one failure does not skip the rest. The speed
        // preference is reset to 1.0 and the shared playback state is cleared, so the next player
        // session starts fresh.
        if (MovieBoxApplication.getInstance().bannerManager != null)
            MovieBoxApplication.getInstance().bannerManager.onActivityGone(this);

        try {
            BroadcastReceiver receiver = eventReceiver;
            if (receiver != null) {
                unregisterReceiver(receiver);
                eventReceiver = null;
            }
        } catch (Exception ignored) {
        }

        try {
            saveProgress();
        } catch (Exception ignored) {
        }

        try {
            shutdownPlayer();
            countdownHandler.removeCallbacks(countdownTask);
            PrefsHelper.setFloatPref(context, "MovieBox", "PlaySpeed", 1.0F);
            MovieBoxApplication.getInstance().setPlayingPosition(-1);
            MovieBoxApplication.getInstance().setCurrentContent(null);
            MovieBoxApplication.getInstance().setPendingPosition(-1);
            MovieBoxApplication.getInstance().setPlaylistSource("");
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back follows exitPlayer: only an exit that finishes the activity passes the key
                // on.
                if (exitPlayer())
                    return super.onKeyDown(keyCode, event);
                return false;

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume keys are always consumed and handed to DisplayUtil with the direction and
                // whether this is the first press (repeat count 0).
                DisplayUtil.handleVolumeKey(this, audioManager, playerView, keyCode == KeyEvent.KEYCODE_VOLUME_UP,
                        event.getRepeatCount() == 0, true);
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Without a player these keys go to the default handling.
                if (player == null)
                    return super.onKeyDown(keyCode, event);
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)
                    player.pause();
                else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
                    player.play();
                else if (player.isPlaying())
                    player.pause();
                else
                    player.play();
                return true;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_BUTTON_R2:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                // Read as (fully visible and not the fast-forward key) or no player. D-pad right
                // and R2 therefore move focus while the controller is fully shown, while the
                // fast-forward key seeks regardless.
                if (controllerFullyVisible && keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || player == null)
                    return super.onKeyDown(keyCode, event);
                playerView.removeCallbacks(playerView.hideRunnable);
                long position = player.getCurrentPosition();
                // seekBasePosition anchors the displayed delta across repeated presses. From
                // 60000, the first press seeks to 70000 and shows a 10 s delta; a second press
                // seeks to 80000 and shows 20 s against the same base.
                if (playerView.seekBasePosition == -1L)
                    playerView.seekBasePosition = position;
                position += 10000L;
                long duration = player.getDuration();
                if (duration != C.TIME_UNSET && position > duration)
                    position = duration;
                // The position is clamped to the duration when known, and NEXT_SYNC keeps each
                // forward step on a keyframe.
                player.setSeekParameters(SeekParameters.NEXT_SYNC);
                player.seekTo(position);
                String message = DisplayUtil.formatSeekDelta(position - playerView.seekBasePosition)
                        + "\n" + DisplayUtil.formatTimestamp(position);
                playerView.setCustomErrorMessage(message);
                return true;
            }

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (controllerFullyVisible && keyCode != KeyEvent.KEYCODE_MEDIA_REWIND || player == null)
                    return super.onKeyDown(keyCode, event);
                playerView.removeCallbacks(playerView.hideRunnable);
                long position = player.getCurrentPosition();
                if (playerView.seekBasePosition == -1L)
                    playerView.seekBasePosition = position;
                // The position is clamped at 0, and PREVIOUS_SYNC keeps each backward step on a
                // keyframe.
                position -= 10000L;
                if (position < 0)
                    position = 0;
                player.setSeekParameters(SeekParameters.PREVIOUS_SYNC);
                player.seekTo(position);
                String message = DisplayUtil.formatSeekDelta(position - playerView.seekBasePosition)
                        + "\n" + DisplayUtil.formatTimestamp(position);
                playerView.setCustomErrorMessage(message);
                return true;
            }

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Confirm keys toggle playback only while the controller is not fully shown;
                // otherwise they reach the focused control.
                if (player != null && !controllerFullyVisible) {
                    if (player.isPlaying())
                        player.pause();
                    else
                        player.play();
                    return true;
                }
                return super.onKeyDown(keyCode, event);

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A "KillPlayer" extra ends the task at once. Otherwise pending position 0 is set and the
        // intent goes to handlePlayIntent.
        if (contentList != null)
            listShown = contentList.getVisibility() == View.VISIBLE;
        else
            listShown = false;
        if (intent != null) {
            if (intent.getBooleanExtra("KillPlayer", false)) {
                finishAndRemoveTask();
                return;
            }
            MovieBoxApplication.getInstance().setPendingPosition(0);
            handlePlayIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A finishing activity saves and releases the player. When not finishing, background play
        // on only sets pending position 1; with it off, playback is paused if it was playing.
        if (isFinishing()) {
            saveProgress();
            shutdownPlayer();
        }
        if (!isFinishing() && PrefsHelper.getBooleanPref(context, "MovieBox", "PlayingBackground", true)) {
            MovieBoxApplication.getInstance().setPendingPosition(1);
            return;
        }
        if (!isFinishing() && !PrefsHelper.getBooleanPref(context, "MovieBox", "PlayingBackground", true)
                && player.isPlaying()) {
            togglePlayPause();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPictureMode, newConfig);
        // Entering PiP hides the controller, enlarges the subtitles and registers a receiver for
        // the PiP action broadcasts, where control type 1 plays and 2 pauses. Leaving PiP restores
        // the subtitle size, unregisters that receiver and re-enables auto-show; a paused player
        // then shows its controls, and a playing one stays immersive.
        if (inPictureInPictureMode) {
            playerView.hideController();
            setSubtitleSmall();
            playerView.setScale(1.0F);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    if (intent != null && "media_control".equals(intent.getAction()) && player != null) {
                        int controlType = intent.getIntExtra("control_type", 0);
                        if (controlType == 1) {
                            player.play();
                        } else if (controlType == 2) {
                            player.pause();
                        }
                    }
                }
            };
            mediaControlReceiver = receiver;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(receiver, new IntentFilter("media_control"), Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(receiver, new IntentFilter("media_control"), AppUtils.receiverPermission(this), null);
            return;
        }
        refreshSubtitleSize();
        if (mediaControlReceiver != null) {
            unregisterReceiver(mediaControlReceiver);
            mediaControlReceiver = null;
        }
        playerView.setControllerAutoShow(true);
        if (player != null) {
            if (player.isPlaying()) {
                DisplayUtil.setImmersiveMode(this, playerView, false);
                return;
            }
            playerView.showController();
        }
    }

    @Override
    protected void onResume() {
        // Preferences are reapplied before resumePlayback, so gesture settings changed on another
        // screen take effect.
        applyPreferences();
        super.onResume();
        updateCoverVisibility();
        resumePlayback();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The media session is reactivated. The service is bound only when startPlaybackService
        // has created serviceIntent.
        if (mediaSession != null) {
            mediaSession.setActive(true);
        }
        startPlaybackService();
        if (serviceIntent != null)
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The media session is deactivated, and the service is unbound only when it was bound in
        // onStart.
        if (mediaSession != null) {
            mediaSession.setActive(false);
        }
        if (serviceIntent != null)
            unbindService(serviceConnection);
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On focus loss, pending position becomes 1 with background play on, or -1 otherwise;
        // gaining focus changes nothing.
        if (!hasFocus) {
            if (PrefsHelper.getBooleanPref(context, "MovieBox", "PlayingBackground", true)) {
                MovieBoxApplication.getInstance().setPendingPosition(1);
                return;
            }
            MovieBoxApplication.getInstance().setPendingPosition(-1);
        }
    }

    // PiP 화면에 재생/일시정지 동작을 설정하는 함수
    boolean setPictureInPictureAction(int icon, int title, int controlType, int requestCode) {
        // Replaces the PiP actions with a single button that broadcasts "media_control" with the
        // given control type. The request code keeps the play and pause PendingIntents distinct.
        // Returns false when the platform rejects the parameters with IllegalStateException.
        try {
            ArrayList<RemoteAction> actions = new ArrayList<>();
            PendingIntent intent = PendingIntent.getBroadcast(this, requestCode,
                    new Intent("media_control").putExtra("control_type", controlType),
                    PendingIntent.FLAG_IMMUTABLE);
            Icon actionIcon = Icon.createWithResource(this, icon);
            String text = getString(title);
            PipSupport.prepare();
            actions.add(PipActionFactory.create(actionIcon, text, text, intent));

            ((PictureInPictureParams.Builder) pipBuilder).setActions(actions);
            setPictureInPictureParams(((PictureInPictureParams.Builder) pipBuilder).build());
            return true;
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    /**
     * Rows for contentItems in list order, numbered from 1, with the current item highlighted.
     */
    private class ContentListAdapter extends RecyclerView.Adapter<ContentViewHolder> {

        private void onItemClick(int position, View v) {
            // Tapping the current item only closes the list. Another item first saves progress for
            // the current one, then switches.
            if (position == currentIndex) {
                hideContentList();
                return;
            }
            saveProgress();
            hideContentList();
            playItemAt(position);
        }

        @Override
        public void onBindViewHolder(@NonNull ContentViewHolder holder, int position) {
            // Rows outside the list, and any row while no player exists, are left unbound.
            final ContentItemData item = (contentItems != null && position >= 0 && position < contentItems.size())
                    ? contentItems.get(position) : null;
            if (item == null || player == null)
                return;

            holder.rootView.setOnClickListener(v -> onItemClick(position, v));
            holder.titleView.setText(String.valueOf(position + 1));

            Drawable playIconDrawable = AppCompatResources.getDrawable(context, 2131231322);
            int designColor = ContextCompat.getColor(context, ThemeColors.getAccentColorRes());
            if (playIconDrawable != null) {
                playIconDrawable.setTint(designColor);
            }
            holder.loadingBar.setIndeterminateTintList(ColorStateList.valueOf(designColor));
            holder.playIcon.setImageDrawable(playIconDrawable);

            // A row that matches the current item by isSameContent gets the accent colour and
            // shows the loading bar while playing or the play icon while paused.
            if (currentIndex >= 0 && isSameContent(item, contentItems.get(currentIndex))) {
                holder.playingIndicator.setVisibility(View.VISIBLE);
                if (player.isPlaying()) {
                    holder.loadingBar.setVisibility(View.VISIBLE);
                    holder.playIcon.setVisibility(View.GONE);
                } else {
                    holder.loadingBar.setVisibility(View.GONE);
                    holder.playIcon.setVisibility(View.VISIBLE);
                }
                holder.titleView.setTextColor(designColor);
                holder.subtitleText.setTextColor(designColor);
                holder.durationText.setTextColor(designColor);
            } else {
                holder.playingIndicator.setVisibility(View.GONE);
                holder.titleView.setTextColor(ContextCompat.getColor(context, 2131099648));
                holder.subtitleText.setTextColor(ContextCompat.getColor(context, 2131099648));
                holder.durationText.setTextColor(ContextCompat.getColor(context, 2131099648));
            }

            holder.subtitleText.setText(item.getSummary());
            // The duration text is formatted from the item's getScore value.
            holder.durationText.setText(AppUtils.formatDuration(context, (long) item.getScore()));
        }

        @NonNull
        @Override
        public ContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(2131558698, parent, false);
            return new ContentViewHolder(layoutView);
        }

        @Override
        public int getItemCount() {
            if (contentItems != null)
                return contentItems.size();
            return 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /*
    * 미디어 재생을 모니터링하기 위한 Listener 클래스
    * */
    private class PlayerListener implements Player.Listener {

        @Override
        public void onAudioSessionIdChanged(int sessionId) {
            // A new audio session needs a new enhancer and a new effect-session announcement.
            if (loudnessEnhancer != null)
                loudnessEnhancer.release();
            try {
                loudnessEnhancer = new LoudnessEnhancer(sessionId);
            } catch (RuntimeException ignored) {
            }
            setAudioEffectSession(true);
        }

        @Override
        public void onEvents(@NonNull Player eventPlayer, Player.Events events) {
            // Repeat and shuffle can also change outside this activity, for example through the
            // media session, so the menu follows player events.
            if (events.contains(Player.EVENT_REPEAT_MODE_CHANGED) || events.contains(Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED)) {
                updateOptionsMenu();
            }
            if (events.contains(Player.EVENT_PLAYBACK_PARAMETERS_CHANGED)) {
                updateSpeedSubtitle();
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // The screen stays on only while playing. The PiP action swaps: while playing it
            // offers pause (type 2), and while paused it offers play (type 1).
            playerView.setKeepScreenOn(isPlaying);
            if (DisplayUtil.isPipSupported(MediaPlayerActivity.this)) {
                if (isPlaying) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        setPictureInPictureAction(2131231333, 2131951791, 2, 2);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setPictureInPictureAction(2131231336, 2131951792, 1, 1);
                }
            }

            // Controller timeout: 1166 ms right after a user-started play, 3500 ms for other
            // starts, and none while paused. It is skipped during a scrub.
            if (!scrubbing) {
                if (isPlaying) {
                    if (playDispatched) {
                        playerView.setControllerShowTimeoutMs(1166);
                        playDispatched = false;
                        resetTimeout = true;
                    } else {
                        playerView.setControllerShowTimeoutMs(3500);
                    }
                } else {
                    playerView.setControllerShowTimeoutMs(-1);
                }
            }

            if (!isPlaying) {
                controlsPinned = false;
            }
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            // The tag set in preparePlayer or renameContent is the item's ContentItemData, which
            // playContent makes current.
            if (mediaItem != null) {
                MediaItem.LocalConfiguration localConfiguration = mediaItem.localConfiguration;
                if (localConfiguration != null) {
                    playContent((ContentItemData) localConfiguration.tag);
                }
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Records in the application whether the player is set to play (0) or paused (1).
            if (playWhenReady) {
                MovieBoxApplication.getInstance().setPlayingPosition(0);
                return;
            }
            MovieBoxApplication.getInstance().setPlayingPosition(1);
        }

        @Override
        @SuppressLint("SourceLockedOrientationActivity")
        public void onPlaybackStateChanged(int playbackState) {
            // Every STATE_READY re-arms pendingSeek. Only the first one after preparePlayer sets
            // the key step: over 20 minutes each key press moves 1 minute; otherwise each press
            // moves one twentieth, for example 30 s of a 10-minute video.
            long duration = player.getDuration();
            if (playbackState == Player.STATE_READY) {
                pendingSeek = true;
                if (awaitingFirstReady) {
                    awaitingFirstReady = false;
                    if (duration != C.TIME_UNSET && duration > TimeUnit.MINUTES.toMillis(20L)) {
                        timeBar.setKeyTimeIncrement(TimeUnit.MINUTES.toMillis(1L));
                        return;
                    }
                    timeBar.setKeyCountIncrement(20);
                }
            }
        }

        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
            try {
                // An automatic move to the next item saves the finished item at 0, so it restarts
                // next time. A user move between items saves the old item's content position
                // against its window duration; unknown durations, which are negative as
                // C.TIME_UNSET, are skipped.
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    saveResumePosition(oldPosition.mediaItemIndex, 0L, 0L);
                    return;
                }
                if (oldPosition.mediaItemIndex != newPosition.mediaItemIndex) {
                    Timeline timeline = player.getCurrentTimeline();
                    long previousPositionMs = oldPosition.contentPositionMs;
                    long durationMs = timeline.getWindow(oldPosition.mediaItemIndex, new Timeline.Window()).getDurationMs();
                    if (durationMs >= 0)
                        saveResumePosition(oldPosition.mediaItemIndex, previousPositionMs, durationMs);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Rows of the options menu. Labels and icons sit in arrays updated in place by setOption, and
     * subTexts starts out null, so a row shows no subtitle until one is set.
     */
    private class OptionsAdapter extends RecyclerView.Adapter<OptionViewHolder> {
        private final String[] labels;
        private final String[] subTexts;
        private final Drawable[] icons;

        public OptionsAdapter(String[] labels, Drawable[] icons) {
            this.labels = labels;
            this.subTexts = new String[labels.length];
            this.icons = icons;
        }

        private void onItemClick(int position, View v) {
            handleMenuAction(position);
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {

            holder.rootView.setOnClickListener(v -> onItemClick(position, v));
            holder.titleView.setText(labels[position]);
            // A null subtext hides the subtitle view.
            if (subTexts[position] == null)
                holder.subtitleView.setVisibility(View.GONE);
            else
                holder.subtitleView.setText(subTexts[position]);

            // A null icon hides the icon view.
            if (icons[position] == null) {
                holder.iconView.setVisibility(View.GONE);
                return;
            }
            holder.iconView.setImageDrawable(icons[position]);
        }

        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(context).inflate(2131558654, parent, false);
            return new OptionViewHolder(layoutView);
        }

        @Override
        public int getItemCount() {
            return labels.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Changes show only after notifyDataSetChanged, which updateOptionsMenu calls.
         */
        public void setOption(int position, String label, Drawable icon) {
            labels[position] = label;
            icons[position] = icon;
        }

        /**
         * Only index 0 is given a subtext in this class, by updateSpeedSubtitle.
         */
        public void setSubTextAtPosition(int position, String subText) {
            subTexts[position] = subText;
        }
    }

    /**
     * Caches the views of one option row; below API 26 the row is made focusable explicitly.
     */
    private static final class OptionViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageView iconView;
        private final View rootView;

        public OptionViewHolder(View itemView) {
            super(itemView);

            if (Util.SDK_INT < 26) {
                itemView.setFocusable(true);
            }

            titleView = itemView.findViewById(2131362152);
            subtitleView = itemView.findViewById(2131362174);
            iconView = itemView.findViewById(2131362151);
            rootView = itemView;
        }
    }

    /**
     * Caches the views of one playlist row for onBindViewHolder.
     */
    private static class ContentViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        TextView titleView;
        FrameLayout playingIndicator;
        TextView subtitleText;
        TextView durationText;
        ProgressBar loadingBar;
        ImageView playIcon;

        public ContentViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = itemView.findViewById(2131363214);
            playingIndicator = itemView.findViewById(2131362205);
            subtitleText = itemView.findViewById(2131363233);
            durationText = itemView.findViewById(2131363200);
            loadingBar = itemView.findViewById(2131362941);
            playIcon = itemView.findViewById(2131362548);
        }
    }
}
