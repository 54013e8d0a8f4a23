/*
 * Plays a playlist of local files and streams through a libVLC MediaPlayer in a full-screen
 * activity with separate portrait and landscape control sets. onCreate copies the PlayQueue items
 * into playlist, and init binds the views and starts LoadPlaylistTask, which builds the
 * MediaLibrary collection index-aligned with playlist and then calls playIndex. Player events,
 * broadcasts from other components and touch gestures change the shared fields currentIndex,
 * shuffleIndex, repeatMode and gestureMode, and UI work goes through uiHandler messages. Video
 * output is wired up only after both surfaceChanged and the PlaybackTracker attach callback have
 * posted message 5.
 */
package com.lornelio.moviebox;

import ui.ControlsView;
import ui.DrawableWrapper;
import ui.TipPopup;

import media.MediaTypeChecker;

import database.AppDatabase;

import listener.TipListener;

import library.MediaCollection;
import library.MediaLibrary;

import tracker.PlaybackTracker;

import player.PlayerFactory;

import utils.AppUtils;
import utils.BitmapUtils;
import utils.DateFormatter;
import utils.PlayQueue;
import utils.PrefUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.customize.AutoScrollTextView;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.MediaWrapper;
import com.lornelio.moviebox.navigation.FrameTabActivity;
import com.lornelio.moviebox.player.audio.AudioService;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCUtil;

/**
 * The activity is its own surface, VLC video-output, click, animation and TipPopup callback, so
 * each interface method below is reached from a different source but works on the same fields.
 */
@SuppressWarnings("deprecation")
public class MoviePlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback, IVLCVout.Callback, IVLCVout.OnNewVideoLayoutListener, View.OnClickListener, Animation.AnimationListener, TipListener {

    /**
     * Wraps the portrait title bar. It is null when R.id.activity_title is not in the current
     * layout, and the code that touches it null-checks or catches.
     */
    private ControlsView controlsView;
    /**
     * setupViews rebinds all three bars on every orientation change. speedBar runs 0..200 and is
     * read as progress / 100 for the rate. volumeBar's max is the music stream's maximum.
     * progressBar's max is the track length in milliseconds.
     */
    private SeekBar speedBar, volumeBar, progressBar;
    private TextView currentTimeText;
    private TextView remainingTimeText;
    private TextView speedText;
    private AutoScrollTextView titleText;
    private TextView sleepTimerText;

    private RelativeLayout bottomControls;

    private SurfaceView videoSurface;
    private SurfaceView subtitleSurface;

    private SurfaceHolder surfaceHolder;

    private LinearLayout landscapeControls;

    private FrameLayout backgroundLayout = null;

    /**
     * The Surface last handed to the VLC output; surfaceChanged compares against it so the views
     * are attached only once per new Surface.
     */
    private Surface surface = null;
    private MediaPlayer mediaPlayer = null;

    private RecycleExceptionImageView audioCover;
    private RecycleExceptionImageView rotateButton;
    private RecycleExceptionImageView leftTouchArea;
    private RecycleExceptionImageView playPauseButton;
    private RecycleExceptionImageView rightTouchArea;
    private RecycleExceptionImageView landscapePrevButton;
    private RecycleExceptionImageView repeatButton;
    private RecycleExceptionImageView shuffleButton;

    private Drawable playIcon;
    private Drawable pauseIcon;

    /**
     * One listener instance is installed on mediaPlayer from several places (setupViews,
     * attachVideoLayoutListener, fitVideoToScreen, resumeFromPrefs, restoreFromIntent) and removed
     * in releasePlayback and onDestroy.
     */
    private final MediaPlayer.EventListener playerEvents = new PlayerEventListener(this);

    private GestureDetector gestureDetector;

    private LinearLayout controlBar;

    /**
     * Index into playlist of the item being played; -1 means none, which onPlaylistUpdated can
     * produce. The "current_idx" preference mirrors it, and -1 there means no stored index.
     */
    private int currentIndex = 0;
    private int playlistSize = 0;
    /**
     * Position inside shuffleOrder, not inside playlist; shuffleOrder.get(shuffleIndex) gives the
     * playlist index to play.
     */
    private int shuffleIndex = 0;

    /**
     * Last known music stream volume. VolumeWatcherThread compares it with the system value every
     * second, and adjustVolume steps it by a tenth of maxVolume.
     */
    private int volumeLevel = 0;
    private int maxVolume = 0;

    /**
     * Remaining sleep-timer ticks; onTipSelected seeds it and sleepRunnable removes one per run.
     */
    private int sleepCountdown = 0;

    /**
     * Playback position in milliseconds when a drag seek or a seek-bar touch began; seekPreview
     * labels the jump as the signed difference from it.
     */
    private long seekStartTime = 0;
    /**
     * Raw X of the last processed horizontal move. ACTION_MOVE resets it after each drag-seek
     * step, so each step measures only the new movement.
     */
    private float seekStartX = 0;

    /**
     * Position last set by seekPreview; the next drag-seek step adds its offset to this value, not
     * to the live player time.
     */
    private long seekTargetTime = 0;

    /**
     * 0 stops after the current track, 1 plays through the list once, 2 loops the list, 3 repeats
     * one track; cycleRepeatMode steps through them and the "play_repeat_mode" preference keeps
     * the choice, defaulting to 1.
     */
    private int repeatMode = 1;

    /**
     * Chosen on ACTION_DOWN from the "UpDown" preference; true routes vertical swipes to
     * brightness, false to volume.
     */
    private boolean leftSwipe = false;

    /**
     * Mirrors playlistView visibility. onTouchEvent and onNewIntent resync it from the view, and
     * while it is true the gesture, tap and auto-hide code does nothing.
     */
    private boolean playlistVisible = false;
    /**
     * Set by the first PositionChanged event and cleared in onTrackFinished. Seek-bar drags,
     * gesture seeks and step seeks are ignored until playback has actually moved.
     */
    private boolean ready = false;

    /**
     * playIndex sets it and onTrackStarted clears it, so the resume seek, new-flag broadcast and
     * speed restore run once per started item, not on every Playing event after a pause.
     */
    private boolean saveProgressEnabled = true;
    private boolean shuffleEnabled = false;
    /**
     * Set by the "player.finished" broadcast. resumeFromPrefs then replays the stored item if the
     * player is idle, and onWindowFocusChanged skips the background hand-off while it is set.
     */
    private boolean pendingResume = false;
    /**
     * Set when repeat mode 1 reaches the last item; the next Playing event pauses the player and
     * clears it.
     */
    private boolean finishOnEnd = false;
    /**
     * EndReached sets it and the following Stopped event runs onTrackFinished, so the next track
     * starts only after the player has stopped.
     */
    private boolean pendingPlay = false;
    private boolean autoRotate = true;
    private boolean sleepTimerOn = false;
    /**
     * Makes onTrackStarted seek to the saved position even when the "FinishTimeMemo" preference is
     * off; it is used when returning to the same item from a notification, header or same
     * playlist.
     */
    private boolean resumeOnFirstPlay = false;
    /**
     * When set with resumeOnFirstPlay, the resume seek also pauses, so an item that was paused
     * before the activity reopened stays paused.
     */
    private boolean resumeWasPaused = false;

    /**
     * -1 none, 0 a new playlist loaded by restoreFromIntent, 1 opened from the notification, 2
     * opened from the header. Only 0 is acted on: the next Stopped event reloads the library once
     * and resets it to -1.
     */
    private int sourceType = -1;

    private RelativeLayout leftPanel;
    private RelativeLayout rightPanel;
    private RelativeLayout videoLayout;

    private TextView seekTimeText;
    private TextView seekInfoText;

    private Animation hideAnimation;
    private View.OnLayoutChangeListener layoutChangeListener;

    private PlaylistAdapter playlistAdapter;
    private TipPopup tipPopup;
    private ListView playlistView;

    /**
     * True between attachVideoLayoutListener and releasePlayback; makes attach run once and
     * release run once per attach.
     */
    private boolean layoutListening = false;
    private boolean eventsRegistered = false;
    /**
     * Set by PlaybackTracker's onAttached callback and cleared on release or detach; one of the
     * two conditions attachVideoLayoutListener waits for.
     */
    private boolean activityReady = false;
    /**
     * Set in surfaceChanged and cleared in surfaceDestroyed; the other condition
     * attachVideoLayoutListener waits for.
     */
    private boolean surfaceReady = false;
    /**
     * True once disableVideo has run. PlayerEventListener then only publishes the current content,
     * and releasePlayback hands playback to the background instead of stopping it.
     */
    private boolean noVideoTrack;

    /**
     * Kept index-aligned with mediaList's collection: LoadPlaylistTask adds one slot per item and
     * onPlaylistUpdated removes from both at the same index.
     */
    private ArrayList<ContentItemData> playlist = new ArrayList<>();
    /**
     * A permutation of playlist indices built by AppUtils.shuffleIndices and stored as text under
     * "PlayShuffleNums".
     */
    private ArrayList<Integer> shuffleOrder = new ArrayList<>();

    private AudioManager audioManager;
    private VolumeWatcherThread volumeThread;
    private MediaLibrary mediaList;
    private Context appContext;

    /**
     * A separate handler from uiHandler, so releasePlayback's removeCallbacksAndMessages on
     * uiHandler does not cancel the sleep timer.
     */
    private final Handler timerHandler = new Handler();

    /**
     * Runs once a second while the sleep timer counts. For example, a countdown of 2 becomes 1 and
     * reschedules; on the next run it reaches 0, pauses if playing and shows the "none" label.
     */
    private final Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            // Decrementing before the test means a countdown of 1 ends on the very first run,
            // which onTipSelected posts immediately.
            --sleepCountdown;
            if (sleepCountdown <= 0) {
                if (mediaPlayer.isPlaying()) {
                    togglePlayPause();
                    sleepTimerOn = false;
                }
                // Removes any copy still queued so the timer cannot restart after reaching zero.
                timerHandler.removeCallbacks(sleepRunnable);
                sleepTimerText.setText(getResources().getString(R.string.sleep_timer_none));
            } else {
                timerHandler.postDelayed(sleepRunnable, 1000L);
                sleepTimerText.setText(DateFormatter.formatSeconds(sleepCountdown));
            }
        }
    };

    /**
     * Video size from VLC's layout callback, or from the item's stored resolution when VLC reports
     * 0; fitVideoToScreen and fixSurfaceSize size the surface from these.
     */
    private int videoHeight;
    private int videoWidth;
    private int visibleWidth;
    private int visibleHeight;
    private int sarNum;
    private int sarDen;
    // 0 idle, 1 volume, 2 brightness, 3 drag seek, 4 step seek
    private int gestureMode;
    /**
     * Smaller side of the video surface in pixels, measured on the first touch and then kept;
     * gesture deltas are divided by it so swipe sensitivity follows screen size.
     */
    private int screenDimension;

    /**
     * Raw touch start point. It is reset after each successful volume or brightness step, so the
     * next step is measured from there.
     */
    private float touchStartX;
    private float touchStartY;

    /**
     * Time of ACTION_DOWN on the side buttons; a release within 500 ms counts as a tap that
     * changes track.
     */
    private long forwardTouchTime;
    private long rewindTouchTime;

    /**
     * Posted 500 ms after a press on a side button; each run seeks one step and reposts itself
     * every 50 ms until ACTION_UP removes it.
     */
    private Runnable fastRewindRunnable;
    private Runnable fastForwardRunnable;

    /**
     * Registered as not exported in initReceiver and unregistered in onDestroy; handles index
     * updates, remote transport commands, renames and deletions sent by other parts of the app.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (intent.getAction() == null) return;

            switch (intent.getAction()) {
                case "com.lornelio.moviebox.audioservice.play.index":
                    // Only records the index the audio service reports; nothing is played here.
                    currentIndex = intent.getIntExtra("PlayIndex", 0);
                    break;
                case "com.lornelio.moviebox.player.finished":
                    // Set before releasing so resumeFromPrefs replays the stored item when the
                    // activity comes back, and the focus loss from finishing does not start
                    // background playback.
                    pendingResume = true;
                    releaseAndFinish();
                    ((Activity) appContext).finish();
                    break;
                // Needs both the new title and the hid; either one missing leaves all titles
                // unchanged.
                case "com.lornelio.moviebox.rename.content": {
                    String updatedName = intent.getStringExtra("title");
                    String fileHash = intent.getStringExtra("hid");
                    if (!TextUtils.isEmpty(fileHash) && !TextUtils.isEmpty(updatedName)) {
                        renameContent(fileHash, updatedName);
                    }
                }
                break;
                // The extra carries the deleted items; onPlaylistUpdated matches them by hid.
                case "com.lornelio.moviebox.contents.deleted": {
                    ArrayList<ContentItemData> updatedList =
                            intent.getParcelableArrayListExtra("PlayData");
                    onPlaylistUpdated(updatedList);
                }
                break;

                case "com.lornelio.moviebox.player.remote.Play":
                    // Player mode 0 means this activity is in control in the foreground. In any
                    // other mode the remote commands are ignored here.
                    if (MovieBoxApplication.getInstance().getPlayerMode() == 0) {
                        // togglePlayPause flips whatever the current state is, so the state is
                        // checked first to make Play and Pause idempotent.
                        if (!mediaPlayer.isPlaying()) {
                            togglePlayPause();
                        }
                    }
                    break;
                case "com.lornelio.moviebox.player.remote.Pause":
                    if (MovieBoxApplication.getInstance().getPlayerMode() == 0) {
                        if (mediaPlayer.isPlaying()) {
                            togglePlayPause();
                        }
                    }
                    break;
                case "com.lornelio.moviebox.player.remote.Backward":
                    if (MovieBoxApplication.getInstance().getPlayerMode() == 0) {
                        playPrevious();
                    }
                    break;
                case "com.lornelio.moviebox.player.remote.Forward":
                    if (MovieBoxApplication.getInstance().getPlayerMode() == 0) {
                        playNext();
                    }
                    break;
                // Stop only releases playback (stop the player or hand off to the background); the
                // activity stays open.
                case "com.lornelio.moviebox.player.remote.Stop":
                    if (MovieBoxApplication.getInstance().getPlayerMode() == 0) {
                        releasePlayback();
                    }
                    break;
            }
        }
    };

    /**
     * All UI-thread work from callbacks, the tracker and the watcher thread is posted here by
     * message code; releasePlayback clears every pending message and callback on it.
     */
    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3: // video layout changed
                    fitVideoToScreen();
                    break;
                case 4: // hide controls
                    hideControlsAnimated();
                    break;
                case 5: // surface and playback ready
                    attachVideoLayoutListener();
                    break;
                case 6: // playback released
                    finish();
                    break;
                // Switches to audio-only output when the media has audio tracks but no video
                // track.
                case 8:
                    if (mediaPlayer.getVideoTracksCount() < 1 && mediaPlayer.getAudioTracksCount() > 0) {
                        disableVideo();
                    }
                    break;
                case 28673: // system volume changed
                    // -1 makes setVolume read the system volume into the bar instead of setting
                    // it.
                    setVolume(-1);
                    break;
                case 10: // show seek banner
                    seekTimeText.setVisibility(View.VISIBLE);
                    seekInfoText.setVisibility(View.VISIBLE);
                    break;
                case 11: // hide seek banner
                    seekTimeText.setVisibility(View.GONE);
                    seekInfoText.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Returns true so touches on the landscape control block are consumed and do not reach the
     * gesture handling on the video surface.
     */
    private static boolean ignoreTouchStatic(View v, MotionEvent event) {
        return true;
    }

    /**
     * Fades only views that are showing; when the shared hideAnimation ends, onAnimationEnd hides
     * all controls, so a hidden view is not animated again.
     */
    private void animateIfVisible(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.startAnimation(hideAnimation);
        }
    }

    /**
     * Distinguishes tap from hold. A release within 500 ms changes track and restarts the hide
     * timer; a press that lasts 500 ms starts fastRewindRunnable, which seeks back every 50 ms
     * until release, and that release does not change track.
     */
    private boolean onLeftTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                rewindTouchTime = System.currentTimeMillis();
                uiHandler.postDelayed(fastRewindRunnable, 500L);
                break;
            case MotionEvent.ACTION_UP:
                if (System.currentTimeMillis() - rewindTouchTime < 500L) {
                    cancelAutoHide();
                    playPrevious();
                    scheduleAutoHide();
                }
                // Runs on every release, so a held rewind always stops when the finger lifts.
                uiHandler.removeCallbacks(fastRewindRunnable);
                break;
        }
        return true;
    }

    /**
     * Runs for message 4, which scheduleAutoHide posts after 5 seconds and a confirmed single tap
     * posts at once.
     */
    private void hideControlsAnimated() {
        if (controlsView != null) {
            animateIfVisible(controlsView.root);
        }
        if (landscapeControls != null) {
            animateIfVisible(landscapeControls);
        }
        animateIfVisible(controlBar);
    }

    private boolean onRightTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                forwardTouchTime = System.currentTimeMillis();
                uiHandler.postDelayed(fastForwardRunnable, 500L);
                break;
            case MotionEvent.ACTION_UP:
                if (System.currentTimeMillis() - forwardTouchTime < 500L) {
                    cancelAutoHide();
                    playNext();
                    scheduleAutoHide();
                }
                uiHandler.removeCallbacks(fastForwardRunnable);
                break;
        }
        return true;
    }

    /**
     * Runs for message 5, which both surfaceChanged and PlaybackTracker.onAttached post; it
     * proceeds only when both have happened and it is not already listening. It then watches the
     * video container for size changes, replays the last known video size so the surface fits at
     * once, and restores the event listener.
     */
    private void attachVideoLayoutListener() {
        if (layoutListening || !activityReady || !surfaceReady) return;

        layoutListening = true;
        if (layoutChangeListener == null) {
            layoutChangeListener = this::onLayoutChanged;
        }

        videoLayout.addOnLayoutChangeListener(layoutChangeListener);

        // The vout argument is unused by onNewVideoLayout, so null is passed when replaying stored
        // sizes.
        onNewVideoLayout(null, videoWidth, videoHeight,
                visibleWidth, visibleHeight, sarNum, sarDen);

        mediaPlayer.setEventListener(playerEvents);
    }

    /**
     * Routes surface touches into the activity's own gesture handler and always consumes them.
     */
    private boolean onVideoTouch(View view, MotionEvent motionEvent) {
        onTouchEvent(motionEvent);
        return true;
    }

    private void stopAudioService() {
        Intent intent = new Intent();
        intent.setClass(MoviePlayerActivity.this, AudioService.class);
        stopService(intent);
    }

    /**
     * Tapping the item already playing just closes the list. Any other item first has the outgoing
     * item's position saved, then plays from the new index.
     */
    private void onPlaylistItemClick(AdapterView adapterView, View view, int position, long id) {
        cancelAutoHide();
        if (position == currentIndex) {
            hidePlaylist();
            return;
        }

        updateSavedProgress();
        hidePlaylist();
        playIndex(position, 0);
    }

    private void cancelAutoHide() {
        uiHandler.removeMessages(4);
        clearControlAnimations();
    }

    /**
     * Called 300 ms after playIndex; MediaLibrary.play starts the actual playback of the
     * prefetched entry.
     */
    private void notifyMediaUpdate(int position, int trackType) {
        mediaList.play(position, trackType);
    }

    /**
     * Acts once per attach. An audio-only item keeps playing through the background path in
     * PlaybackTracker with player mode 1; a video item stops the player, drops pending UI messages
     * and lets the screen sleep.
     */
    private void releasePlayback() {
        if (!layoutListening) return;

        layoutListening = false;

        if (noVideoTrack) {
            PlaybackTracker.getInstance().startBackground(currentIndex);
            MovieBoxApplication.getInstance().setPlayerMode(1);
            detachPlaybackService();
        } else {
            mediaPlayer.setEventListener(null);
            // Clears every queued message and runnable, including auto-hide, seek-banner hides and
            // held-seek runnables, so none fire against a stopped player.
            uiHandler.removeCallbacksAndMessages(null);
            videoSurface.setKeepScreenOn(false);
            mediaPlayer.stop();
            detachPlaybackService();
        }
    }

    /**
     * Redraws the list so the playing marker follows currentIndex, and scrolls when the current
     * row sits at or beyond either visible edge.
     */
    private void refreshPlaylistScroll() {
        if (playlist != null && !playlist.isEmpty()) {
            playlistAdapter.notifyDataSetChanged();
            if (currentIndex >= playlistView.getLastVisiblePosition()) {
                playlistView.smoothScrollToPosition(currentIndex);
            }
            if (currentIndex <= playlistView.getFirstVisiblePosition()) {
                playlistView.smoothScrollToPosition(currentIndex);
            }
        }
    }

    /**
     * Used for the resume seek when the item was paused before; pausing first keeps it paused at
     * the restored position.
     */
    private void pauseAndSeek(float position) {
        mediaPlayer.pause();
        seekToMs((int) position);
    }

    /**
     * Clears both flags so registerPlaybackCallback can register again and video attach waits for
     * a fresh onAttached.
     */
    private void detachPlaybackService() {
        PlaybackTracker.getInstance().unregister(this);
        activityReady = false;
        eventsRegistered = false;
    }

    /**
     * Casts the stored position to int and seeks through seekToMs, so the near-end reset to 0
     * applies here too.
     */
    private void seekToFraction(float value) {
        seekToMs((int) value);
    }

    private void hideEmptyHint() {
        findViewById(R.id.empty_state).setVisibility(View.GONE);
    }

    /**
     * Refits only when the container bounds actually changed, since layout passes also fire with
     * unchanged bounds.
     */
    private void onLayoutChanged(View view,
                                 int left, int top, int right, int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            onNewVideoLayout(null, videoWidth, videoHeight,
                    visibleWidth, visibleHeight, sarNum, sarDen);
        }
    }

    /**
     * Streams use the stored duration in seconds times 1000. Other items take the player's length
     * and write it back to the item in seconds; for example, a length of 90500 ms becomes a
     * duration of 90.5.
     */
    private void updateSeekBarMax() {
        ContentItemData item = playlist.get(currentIndex);
        if (MediaTypeChecker.isStreamItem(item)) {
            progressBar.setMax((int) (playlist.get(currentIndex).getDuration() * 1000f));
        } else {
            progressBar.setMax((int) mediaPlayer.getLength());
            item.setDuration(((float) mediaPlayer.getLength()) / 1000f);
        }
    }

    private void showEmptyHint() {
        findViewById(R.id.empty_state).setVisibility(View.VISIBLE);
    }

    /**
     * Builds Media entries for the slots at idx - 1, idx and idx + 1, skipping indices outside the
     * list. A slot whose wrapper exists with non-empty URI text is kept; any other slot is rebuilt
     * from the item's first path as a file URI, with its duration converted from seconds to
     * milliseconds.
     */
    private void prefetchMedia(int idx) {
        if (idx == -1 || idx >= playlist.size()) return;
        int start = idx - 1;
        int end = idx + 1;
        for (int i = start; i <= end; i++) {
            if (i < 0 || i >= playlist.size()) continue;

            MediaWrapper wrapper = mediaList.getCollection().get(i);
            if (wrapper != null && !TextUtils.isEmpty(wrapper.getUri().toString())) continue;

            ContentItemData item = playlist.get(i);
            Media media = new Media(
                    PlayerFactory.getLibVlc(),
                    Uri.parse(ImageDownloader.Scheme.FILE.wrap((String) item.getPaths().get(0)))
            );
            mediaList.getCollection().set(i, new MediaWrapper(
                    media,
                    item.getTitle(),
                    item.getHid(),
                    item.getKey(),
                    (long) (item.getDuration() * 1000f),
                    item.getPath()
            ));
        }
    }

    /**
     * Silently ignores indices outside 0..playlistSize-1. It chooses video surface or audio cover,
     * prefetches the neighbours, requests audio via broadcast, starts playback through
     * MediaLibrary 300 ms later, stores the index and clears the item's new flag. Any exception
     * finishes the activity.
     */
    private void playIndex(int target, int result) {
        if (target >= playlistSize || target < 0) return;

        saveProgressEnabled = true;

        try {
            String path = playlist.get(target).getPath();
            File file = new File(path);
            // The audio cover is shown only for a path that is not a stream, not empty, not an
            // existing file and contains ".mp3" or "audio". For example, a missing "/x/song.mp3"
            // shows the cover, but the same path existing on disk shows the video surface.
            if (MediaTypeChecker.isStreamPath(path)
                    || TextUtils.isEmpty(path)
                    || file.exists()
                    || (!path.contains(".mp3") && !path.contains("audio"))) {
                showVideo();
            } else {
                showAudioCover();
            }

            prefetchMedia(target);
            sendBroadcast(new Intent("com.lornelio.moviebox.player.audio.request"));
            // The lambda captures target, not currentIndex, so the delayed start plays the chosen
            // item even if currentIndex changes in the meantime.
            uiHandler.postDelayed(() -> notifyMediaUpdate(target, result), 300);

            PrefUtils.putInt(getApplicationContext(), "MovieBox", "current_idx", target);
            videoSurface.setKeepScreenOn(true);

            if (playlist.get(target).getNewFlag() == 1) {
                Intent intent = new Intent("com.lornelio.moviebox.refresh.new.flag");
                intent.setPackage("com.lornelio.moviebox");
                intent.putExtra("ContentHid", playlist.get(target).getHid());
                sendBroadcast(intent);
            }

            // Assigned only after every step above has succeeded; an exception leaves the old
            // index and finishes the activity.
            currentIndex = target;
        } catch (Exception ignore) {
            finish();
        }
    }

    /**
     * Shows a 1-based position label, e.g. index 2 of 5 gives "3 / 5", sets the title and
     * play/pause icon, and refreshes the time labels.
     */
    private void updateTrackInfo(int idx) {
        if (idx == -1) return;
        setTitle(idx + 1 + " / " + playlistSize);
        showTitle(playlist.get(idx).getTitle());

        if (mediaPlayer.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.ic_btn_pause_svg);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_btn_play_svg);
        }
        updateProgressUi(false);
    }

    /**
     * Flips play state, keeps the screen awake only while playing, and broadcasts an audio request
     * or abandon so the rest of the app tracks who holds audio.
     */
    private void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            videoSurface.setKeepScreenOn(false);
            playPauseButton.setImageResource(R.drawable.ic_btn_play_svg);
            sendBroadcast(new Intent("com.lornelio.moviebox.player.audio.abandon"));
        } else {
            mediaPlayer.play();
            videoSurface.setKeepScreenOn(true);
            playPauseButton.setImageResource(R.drawable.ic_btn_pause_svg);
            sendBroadcast(new Intent("com.lornelio.moviebox.player.audio.request"));
        }
    }

    /**
     * Runs from the Stopped event that follows EndReached. Mode 3 replays the same index through
     * replayIfRepeatOne; modes 1 and 2 move on through advancePlayback, which returns at once for
     * 0 and 3.
     */
    private void onTrackFinished() {
        if (repeatMode == 0) {
            finish();
        }
        ready = false;
        replayIfRepeatOne();
        advancePlayback();
        updateTrackInfo(currentIndex);
    }

    /**
     * Posted on uiHandler, so releasePlayback's clearing of that handler also cancels a pending
     * refresh.
     */
    private void postListRefresh() {
        uiHandler.postDelayed(this::refreshPlaylistScroll, 100);
    }

    /**
     * Modes 0 and 1 share the "off" icon and differ only in tint and background; mode 3 leaves the
     * enabled state of the side touch areas as it was.
     */
    private void updateRepeatButton() {
        switch (repeatMode) {
            case 0:
                repeatButton.setImageResource(R.drawable.ic_btn_repeat_off_svg);
                repeatButton.setColorFilter(ContextCompat.getColor(appContext, R.color.media_icon_color));
                repeatButton.setBackgroundResource(2131034131);
                rightTouchArea.setEnabled(true);
                leftTouchArea.setEnabled(true);
                break;
            case 1:
                repeatButton.setImageResource(R.drawable.ic_btn_repeat_off_svg);
                repeatButton.setColorFilter(ContextCompat.getColor(appContext, R.color.icon_theme_color));
                repeatButton.setBackgroundResource(R.drawable.ic_dark_bubble_svg);
                rightTouchArea.setEnabled(true);
                leftTouchArea.setEnabled(true);
                break;
            case 2:
                repeatButton.setImageResource(R.drawable.ic_btn_repeat_all_svg);
                repeatButton.setColorFilter(ContextCompat.getColor(appContext, R.color.icon_theme_color));
                repeatButton.setBackgroundResource(R.drawable.ic_dark_bubble_svg);
                rightTouchArea.setEnabled(true);
                leftTouchArea.setEnabled(true);
                break;
            case 3:
                repeatButton.setImageResource(R.drawable.ic_btn_repeat_one_svg);
                repeatButton.setColorFilter(ContextCompat.getColor(appContext, R.color.icon_theme_color));
                repeatButton.setBackgroundResource(R.drawable.ic_dark_bubble_svg);
                break;
        }
    }

    /**
     * Stops playback and detaches the VLC views. Zeroing the video size makes fitVideoToScreen
     * return early until a new layout arrives, and the null holder makes fixSurfaceSize fetch a
     * fresh one.
     */
    private void stopAndDetachVideo() {
        mediaPlayer.stop();
        IVLCVout vout = mediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        surfaceHolder = null;
        videoWidth = 0;
        videoHeight = 0;
    }

    /**
     * Handles a reused activity. Without a non-empty "PlayFrom" extra nothing changes; otherwise
     * rotation mode is reapplied and the source decides whether to load a new playlist or resume
     * the stored item.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;

        String source = "";
        try {
            if (intent.getExtras() != null) {
                source = intent.getExtras().getString("PlayFrom");
            }
        } catch (Exception ignore) {
        }
        if (source == null || TextUtils.isEmpty(source)) return;

        autoRotate = PrefUtils.getBoolean(getApplicationContext(), "MovieBox", "play_rotate_mode", true);
        applyRotationMode();

        // "FromPlayList" is matched by substring because updatePlayFromIndex keeps extra
        // "####"-separated segments after it.
        if (source.equals("FromContent")
                || source.contains("FromPlayList")) {
            MovieBoxApplication.getInstance().setPlayFrom(source);
            restoreFromIntent(intent);
            setupAdapter();
        } else if (source.equals("FromNotification")) {
            // Resumes the stored item and restores its saved position; resumeWasPaused records
            // whether the player was paused so the restore seek keeps it paused.
            sourceType = 1;
            resumeOnFirstPlay = true;
            if (mediaPlayer != null) {
                resumeWasPaused = !mediaPlayer.isPlaying();
            } else {
                mediaPlayer = PlayerFactory.getMediaPlayer();
                resumeWasPaused = false;
            }

            int storedIndex = PrefUtils.getInt(getApplicationContext(), "MovieBox", "current_idx", -1);
            if (storedIndex >= 0) {
                currentIndex = storedIndex;
            }

            // Saves the running position before playIndex restarts the item, so onTrackStarted's
            // resume seek reads the latest value.
            updateSavedProgress();
            playIndex(currentIndex, 0);
        } else if (source.equalsIgnoreCase("FromHeader")) {
            sourceType = 2;
            resumeOnFirstPlay = true;
            if (mediaPlayer != null) {
                resumeWasPaused = !mediaPlayer.isPlaying();
            } else {
                mediaPlayer = PlayerFactory.getMediaPlayer();
                resumeWasPaused = false;
            }

            int storedIndex = PrefUtils.getInt(getApplicationContext(), "MovieBox", "current_idx", -1);
            if (storedIndex >= 0) {
                currentIndex = storedIndex;
            }

            updateSavedProgress();
            playIndex(currentIndex, 0);
        }
    }

    /**
     * Renames every entry with the given hid in both playlist and the library collection, so
     * duplicates of one item all change; then redraws the list.
     */
    private void renameContent(String fileHash, String updatedName) {
        if (playlist == null || playlist.isEmpty()) return;

        for (ContentItemData item : playlist) {
            if (fileHash.equals(item.getHid())) {
                item.setTitle(updatedName);
            }
        }

        MediaCollection collection = mediaList.getCollection();
        if (collection == null || collection.size() <= 0) return;

        for (int i = 0; i < collection.size(); i++) {
            MediaWrapper wrapper = collection.get(i);
            if (wrapper != null && fileHash.equals(wrapper.getContentHid())) {
                wrapper.setTitle(updatedName);
            }
        }

        if (playlistAdapter == null) {
            setupAdapter();
        } else {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Cycles 0 → 1 → 2 → 3 → 0 and persists the choice.
     */
    private void cycleRepeatMode() {
        repeatMode++;
        if (repeatMode > 3) {
            repeatMode = 0;
        }
        PrefUtils.putInt(appContext, "MovieBox", "play_repeat_mode", repeatMode);
        updateRepeatButton();
    }

    private void replayIfRepeatOne() {
        if (repeatMode == 3) {
            playIndex(currentIndex, 0);
        }
    }

    /**
     * Registers at most once until released or detached. The tracker's callbacks only post
     * messages 5 and 6, so attach and finish run on the UI thread through uiHandler.
     */
    private void registerPlaybackCallback() {
        if (eventsRegistered) return;
        eventsRegistered = true;

        PlaybackTracker.getInstance().register(this, new PlaybackTracker.Listener() {
            @Override
            public void onReleased() {
                eventsRegistered = false;
                activityReady = false;
                uiHandler.sendEmptyMessage(6);
            }

            @Override
            public void onAttached() {
                activityReady = true;
                uiHandler.sendEmptyMessage(5);
            }
        });
    }

    /**
     * Detaches hideAnimation from each control view so a fade already under way no longer applies
     * to them.
     */
    private void clearControlAnimations() {
        if (controlsView != null) {
            controlsView.root.setAnimation(null);
        }
        if (landscapeControls != null) {
            landscapeControls.setAnimation(null);
        }
        controlBar.setAnimation(null);
    }

    /**
     * Saves the current item's position. An index past the end is clamped to the last item and -1
     * is skipped. Streams derive time from position: for example, a 120-second stream at position
     * 0.25 gives total 120000 and elapsed 30000.
     */
    private void updateSavedProgress() {
        long elapsed = mediaPlayer.getTime();
        long total = mediaPlayer.getLength();
        if (playlist == null || playlist.isEmpty()) return;

        if (currentIndex >= playlist.size()) {
            currentIndex = playlist.size() - 1;
        } else if (currentIndex == -1) {
            return;
        }

        if (MediaTypeChecker.isStreamItem(playlist.get(currentIndex))) {
            total = (long) (playlist.get(currentIndex).getDuration() * 1000f);
            elapsed = (long) (mediaPlayer.getPosition() * total);
        }

        saveProgress(currentIndex, elapsed, total);
    }

    /**
     * Handles message 3 by fitting the video inside the screen while keeping its aspect ratio. For
     * a 1920×1080 landscape screen and a 640×480 video (ratio 1.333), 1.777 is not below 1.333, so
     * width becomes 1.333 × 1080 = 1440 and height stays 1080. A 16:9 video on a 1080×1920
     * portrait screen gets height 1080 / 1.777 = 607.
     */
    private void fitVideoToScreen() {
        int[] screenSize = BitmapUtils.getScreenSize(appContext);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        double targetWidth = screenWidth;
        double targetHeight = screenHeight;

        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // swapped.
        if ((screenWidth > screenHeight && portrait)
                || (screenWidth < screenHeight && !portrait)) {
            targetWidth = screenHeight;
            targetHeight = screenWidth;
        }

        if (MovieBoxApplication.getInstance().getPlayerMode() == 0) {
            mediaPlayer.setEventListener(playerEvents);
        }

        // Zero sizes occur before VLC reports a layout and after stopAndDetachVideo; returning
        // avoids dividing by a zero video height.
        if (targetWidth * targetHeight == 0 || videoWidth * videoHeight == 0) {
            return;
        }

        double videoRatio = (double) videoWidth / (double) videoHeight;
        if (targetWidth / targetHeight < videoRatio) {
            targetHeight = (int) (targetWidth / videoRatio);
        } else {
            targetWidth = (int) (videoRatio * targetHeight);
        }

        // Sets the surface buffer to the video's own size 300 ms later, after the new layout
        // params take effect.
        uiHandler.postDelayed(this::fixSurfaceSize, 300);

        ViewGroup.LayoutParams params = videoSurface.getLayoutParams();
        params.width = (int) targetWidth;
        params.height = (int) targetHeight;

        videoSurface.setLayoutParams(params);
        videoSurface.invalidate();
    }

    /**
     * Positions within the last 5 seconds, or negative ones, are stored as 0 so the next play
     * starts from the beginning; for example, 56000 of 60000 gives 60000 <= 61000, so 0.
     * EndReached passes 0, 0 for the same effect. Items without a hid are not saved.
     */
    private void saveProgress(int idx, long elapsed, long total) {
        if (elapsed < 0 || total <= elapsed + 5000) {
            elapsed = 0;
        }

        String id = playlist.get(idx).getHid();
        if (!TextUtils.isEmpty(id)) {
            AppDatabase.getInstance(appContext).saveLastPosition(id, elapsed);
            playlist.get(idx).setLastPosition(elapsed);
        }
    }

    /**
     * Applies a deletion. It finds the first surviving item from the current index onwards,
     * wrapping to the start, removes deleted items from both lists, and keeps the current item if
     * it survived or else moves to that survivor. For [A,B,C,D] at B with B and C deleted, the
     * scan reaches D, the list becomes [A,D] and currentIndex becomes 1. If nothing survives, the
     * activity finishes.
     */
    private void onPlaylistUpdated(ArrayList<ContentItemData> items) {
        if (PrefUtils.getInt(appContext, "MovieBox", "current_idx", -1) != -1) {
            currentIndex = PrefUtils.getInt(appContext, "MovieBox", "current_idx", -1);
        }

        ContentItemData next = null;
        ContentItemData prev = null;
        int startIdx = currentIndex;
        outer:
        for (int i = startIdx; i < playlist.size(); i++) {
            next = playlist.get(i);
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).getHid().equals(next.getHid())) {
                    if (i == playlist.size() - 1) next = null;
                    continue outer;
                }
            }
            break;
        }

        if (next == null) {
            outer:
            for (int i = 0; i < startIdx; i++) {
                next = playlist.get(i);
                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j).getHid().equals(next.getHid())) {
                        if (i == startIdx - 1) next = null;
                        continue outer;
                    }
                }
                break;
            }
        }

        if (currentIndex >= 0) prev = playlist.get(currentIndex);
        // Each entry of items removes at most one playlist item, the first with its hid, and is
        // consumed from items; i is stepped back so the element shifted into position i is also
        // checked.
        inner:
        for (int i = 0; i < playlist.size(); i++) {
            ContentItemData item = playlist.get(i);
            for (int j = 0; j < items.size(); j++) {
                if (!items.get(j).getHid().equals(item.getHid())) continue;
                playlist.remove(i);
                mediaList.getCollection().remove(i);
                i--;
                items.remove(j);
                continue inner;
            }
        }

        // No surviving item was found in either scan, so playback is stopped and the activity
        // closes.
        if (next == null) {
            releaseAndFinish();
            ((Activity) appContext).finish();
            return;
        }

        if (prev != null) {
            currentIndex = playlist.indexOf(prev);
        } else {
            currentIndex = -1;
        }

        playlistSize = playlist.size();
        // The current item was deleted. With shuffle on, reaching the end of the order without
        // repeat-all finishes; otherwise the order is rebuilt around the next survivor and
        // restarts at position 0.
        if (currentIndex == -1) {
            if (shuffleEnabled) {
                shuffleIndex++;
                if (shuffleIndex >= playlistSize) {
                    if (repeatMode == 2) {
                        shuffleIndex = 0;
                    } else {
                        shuffleIndex = playlistSize - 1;
                        releaseAndFinish();
                        ((Activity) appContext).finish();
                        return;
                    }
                }
                shuffleIndex = 0;
                currentIndex = playlist.indexOf(next);
                shufflePlaylist();
            } else {
                currentIndex = playlist.indexOf(next);
            }
        } else if (shuffleEnabled) {
            shufflePlaylist();
            shuffleIndex = AppUtils.indexOf(shuffleOrder, currentIndex);
        }

        // Persists and publishes the new current item, updates the playlist source string, and
        // tells other screens the selection changed.
        PrefUtils.putInt(getApplicationContext(), "MovieBox", "current_idx", currentIndex);
        MovieBoxApplication.getInstance().setCurrentContent(playlist.get(currentIndex));

        String source = MovieBoxApplication.getInstance().getPlayFrom();
        if (source.contains("FromPlayList")) {
            updatePlayFromIndex(currentIndex);
        }

        sendBroadcast(new Intent("com.lornelio.moviebox.select.content").setPackage("com.lornelio.moviebox"));
        if (playlistAdapter == null) {
            setupAdapter();
        } else {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    private void applyVolume(int level) {
        setVolume(level);
    }

    /**
     * Returns whether the caller should run the default back handling. Saves progress and closes
     * popup and list. With background playback on (the default) it switches to player mode 1 and
     * opens FrameTabActivity; otherwise it also finishes.
     */
    private boolean handleBackPress() {
        updateSavedProgress();
        dismissPopup();
        uiHandler.post(this::hidePlaylist);

        boolean backgroundPlayback = PrefUtils.getBoolean(appContext, "MovieBox", "PlayingBackground", true);
        if (backgroundPlayback) {
            ((MovieBoxApplication) getApplicationContext()).setPlayerMode(1);
            openFrameTab();
            return false;
        } else {
            openFrameTab();
            ((Activity) appContext).finish();
            return true;
        }
    }

    /**
     * Rewrites the third "####" segment with the new index while keeping the first two, e.g.
     * "a####b####2" becomes "a####b####5". Fewer than two segments leaves the string unchanged,
     * and segments after the third are dropped.
     */
    private void updatePlayFromIndex(int newIndex) {
        String[] parts = MovieBoxApplication.getInstance().getPlayFrom().split("####");
        if (parts.length >= 2) {
            String updated = parts[0] + "####" + parts[1] + "####" + newIndex;
            MovieBoxApplication.getInstance().setPlayFrom(updated);
        }
    }

    /**
     * Restores the list icon for the current orientation, hides the list, then shows the controls
     * and bar; setControlsVisible also restarts the auto-hide timer.
     */
    private void hidePlaylist() {
        playlistVisible = false;
        try {
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                if (controlsView.playlistButton != null) {
                    controlsView.playlistButton.setImageDrawable(playIcon);
                }
            } else {
                if (landscapePrevButton != null) {
                    landscapePrevButton.setImageDrawable(playIcon);
                }
            }
        } catch (Exception ignore) {
        }
        playlistView.setVisibility(View.INVISIBLE);
        setControlsVisible(true);
        setBottomBarVisible(true);
    }

    /**
     * This private setTitle(String) is picked over Activity.setTitle(CharSequence) for String
     * arguments and only writes the portrait index label; without controlsView it does nothing.
     */
    private void setTitle(String label) {
        if (controlsView != null) {
            controlsView.setIndexText(label);
        }
    }

    /**
     * Runs only when no other gesture owns the touch and the list is hidden, then claims mode 2. A
     * swipe worth at least 2 percent of the screen side changes brightness by 5 points; with a
     * side of 1080, an upward move of 11 px gives 11 × 2 / 1080 × 100 = 2.04, so +5. Returning
     * true lets the caller reset the start point.
     */
    private boolean adjustBrightness(float delta) {
        if (gestureMode != 0 && gestureMode != 2) {
            return false;
        }
        if (playlistVisible) {
            return false;
        }

        gestureMode = 2;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        int brightness = (int) (params.screenBrightness * 100f);

        float percent = -(delta * 2.0f / screenDimension * 100f);
        if (percent >= 2.0f) {
            brightness += 5;
        } else if (percent <= -2.0f) {
            brightness -= 5;
        } else {
            return false;
        }

        // Clamps to 0..100 before converting to the window's 0..1 brightness scale.
        int newValue = Math.min(brightness < 0 ? 0 : brightness, 100);
        showToast(getString(R.string.brightness) + " : " + newValue + "%");
        params.screenBrightness = newValue / 100f;
        getWindow().setAttributes(params);
        return true;
    }

    private void markReady() {
        if (ready) return;
        ready = true;
    }

    /**
     * Drag mode 3 moves the position continuously by an amount scaled to the track length and
     * swipe speed. Step mode 4 acts only on release (live false) and jumps by the configured
     * seconds. Both refuse while another gesture owns the touch, the list is open or playback is
     * not yet ready.
     */
    private void seekByGesture(float delta, boolean live, boolean horizontal) {
        if ((gestureMode != 0
                && gestureMode != 3
                && gestureMode != 4)
                || playlistVisible
                || !ready) {
            return;
        }

        if (horizontal) {
            gestureMode = 3;
        } else {
            gestureMode = 4;
            if (live) return;
        }

        long total = mediaPlayer.getLength();
        if (horizontal) {
            ContentItemData item = playlist.get(currentIndex);
            long durationMs = MediaTypeChecker.isStreamItem(item)
                    ? (long) (playlist.get(currentIndex).getDuration() * 1000f)
                    : total;
            long maxSeconds = durationMs / 1000;
            // Movement since the last processed step, since touchStartX cancels out and seekStartX
            // holds the previous step's X.
            float totalDelta = delta + touchStartX - seekStartX;

            float movement = Math.abs(delta + touchStartX - seekStartX);
            float speed;
            // Faster swipes scale the step up: 60 px of movement gives 2.0, over 800 px gives 5.0.
            if (movement <= 20.0f) {
                speed = 1.0f;
            } else if (movement <= 50.0f) {
                speed = 1.5f;
            } else if (movement <= 100.0f) {
                speed = 2.0f;
            } else if (movement <= 200.0f) {
                speed = 2.5f;
            } else if (movement <= 400.0f) {
                speed = 3.0f;
            } else if (movement <= 800.0f) {
                speed = 4.0f;
            } else {
                speed = 5.0f;
            }

            long baseStep;
            // The base step is a fraction of the track length. For a 1200-second track it is 1200
            // / 9 = 133 seconds; with speed 2.0 the step is 266, capped at the full length.
            if (maxSeconds <= 100L) {
                baseStep = maxSeconds;
            } else if (maxSeconds <= 600L) {
                baseStep = maxSeconds / 3L;
            } else if (maxSeconds <= 3000L) {
                baseStep = maxSeconds / 9L;
            } else if (maxSeconds <= 6000L) {
                baseStep = maxSeconds / 12L;
            } else {
                baseStep = maxSeconds / 16L;
            }

            long step = (long) (baseStep * speed);
            if (step > maxSeconds) step = maxSeconds;
            float scaled = delta / screenDimension * step;
            cancelAutoHide();

            // Moves worth less than 3 seconds are ignored. With a side of 1080, 60 px on that
            // 1200-second track gives 60 / 1080 × 266 = 14.8, enough to seek.
            if (!(scaled >= 3.0f) && !(scaled <= -3.0f)) {
                return;
            }
            // New position is the last preview target plus this movement's share of the step, in
            // milliseconds.
            int offsetMs = (int) (seekTargetTime + totalDelta / screenDimension * step * 1000f);
            seekPreview(offsetMs);

            // Drops any pending banner hide so the banner stays up while dragging, then hides it 2
            // seconds after the final call.
            uiHandler.removeMessages(11);
            if (live) {
                uiHandler.sendEmptyMessage(10);
            } else {
                uiHandler.sendEmptyMessageDelayed(11, 2000L);
            }
        } else {
            long current = mediaPlayer.getTime();
            boolean isLocal = MediaTypeChecker.isStreamItem(playlist.get(currentIndex));
            if (isLocal) {
                total = (long) (playlist.get(currentIndex).getDuration() * 1000f);
                current = (long) (mediaPlayer.getPosition() * total);
            }

            // Only the sign of stepMs is used to pick the direction; the distance comes from the
            // "BetweenReturnTime" (forward) or "BetweenSendTime" (backward) preference, in
            // seconds, defaulting to 10.
            int stepMs = (int) (Math.signum(delta)
                    * (Math.pow(delta / 8f, 4.0) * 600000.0 + 3000.0));
            if (stepMs > 0 && stepMs + current > total) {
                stepMs = (int) (total - current);
            }
            long target = 0L;
            if (stepMs < 0 && stepMs + current < 0) {
                stepMs = (int) (-current);
            }

            long jumpSeconds;
            if (total > 0) {
                if (stepMs > 0) {
                    jumpSeconds = Integer.parseInt(
                            PrefUtils.getString(appContext, "MovieBox", "BetweenReturnTime", "10"));
                    // Streams seek by fraction of the stored duration; other items seek by
                    // absolute time.
                    if (isLocal) {
                        target = current + jumpSeconds * 1000L;
                        mediaPlayer.setPosition((float) target / (float) total);
                    } else {
                        target = current + jumpSeconds * 1000L;
                        mediaPlayer.setTime(target);
                    }
                } else {
                    jumpSeconds = Integer.parseInt(
                            PrefUtils.getString(appContext, "MovieBox", "BetweenSendTime", "10"));
                    if (isLocal) {
                        target = current - jumpSeconds * 1000L;
                        mediaPlayer.setPosition((float) target / (float) total);
                    } else {
                        target = current - jumpSeconds * 1000L;
                        mediaPlayer.setTime(target);
                    }
                }
            } else {
                jumpSeconds = 0L;
            }

            // The banner shows the new absolute time and the signed jump, then hides after 2
            // seconds.
            if (total > 0) {
                uiHandler.removeMessages(11);
                uiHandler.sendEmptyMessage(10);
                uiHandler.sendEmptyMessageDelayed(11, 2000L);
                if (isLocal) {
                    seekTimeText.setText(AppUtils.formatTime(appContext, target / 1000L));
                } else {
                    seekTimeText.setText(AppUtils.formatTime(appContext, target / 1000L));
                }
                String sign = stepMs >= 0 ? "+" : "-";
                String label = AppUtils.formatTime(appContext, jumpSeconds);
                seekInfoText.setText(String.format("[%s%s]", sign, label));
            }
            updateProgressUi(false);
        }

        scheduleAutoHide();
    }

    /**
     * Reads the start index and source from the launch intent, binds mediaList to the shared
     * MediaLibrary, and starts LoadPlaylistTask, which plays currentIndex when it completes.
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        if (intent == null) return;

        try {
            currentIndex = intent.getIntExtra("PlayIdx", 0);
            String source = intent.getStringExtra("PlayFrom");

            if (source != null
                    && (source.equalsIgnoreCase("FromContent")
                    || source.contains("FromPlayList"))) {
                MovieBoxApplication.getInstance().setPlayFrom(source);
            }
        } catch (Exception ignore) {
        }

        playlistSize = playlist.size();
        MovieBoxApplication.getInstance().setCurrentContent(null);

        mediaList = MediaLibrary.getInstance(mediaPlayer);
        AppUtils.execute(new LoadPlaylistTask(this), new Void[0]);
    }

    /**
     * Runs only when idle or already in volume mode and the list is hidden, then claims mode 1.
     * Each accepted swipe moves one tenth of maxVolume; with maxVolume 15 that is 1 (integer
     * division), and a side of 1080 needs about 72 px because 72 × 2 / 1080 × 15 = 2.
     */
    private boolean adjustVolume(float delta) {
        if (gestureMode != 0 && gestureMode != 1) {
            return false;
        }

        if (playlistVisible) {
            return false;
        }

        gestureMode = 1;
        float percent = -(delta * 2.0f / screenDimension * maxVolume);
        if (percent >= 2.0f) {
            volumeLevel += maxVolume / 10;
        } else if (percent <= -2.0f) {
            volumeLevel -= maxVolume / 10;
        } else {
            return false;
        }

        if (volumeLevel < 0) volumeLevel = 0;
        int target = Math.min(volumeLevel, maxVolume);
        // The raise/lower call shows the system volume UI; setStreamVolume then sets the exact
        // target.
        if (percent > 0.0f) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
        applyVolume(target);
        return true;
    }

    /**
     * If the queue holds the same items in the same order, it only jumps to the requested index,
     * resuming the saved position when that index is already current. Otherwise it replaces the
     * playlist, republishes it and reloads the library asynchronously.
     */
    private void restoreFromIntent(Intent intent) {
        if (intent == null) return;

        int targetIndex = intent.getIntExtra("PlayIdx", 0);
        ArrayList<ContentItemData> newPlaylist = new ArrayList<>(PlayQueue.getInstance().getItems());

        if (isSamePlaylist(playlist, newPlaylist)) {
            if (PrefUtils.getInt(appContext, "MovieBox", "current_idx", -1) != -1) {
                currentIndex = PrefUtils.getInt(appContext, "MovieBox", "current_idx", -1);
            }
            if (targetIndex == currentIndex) {
                resumeOnFirstPlay = true;
            }

            updateSavedProgress();
            playIndex(targetIndex, 0);
            // Clears the stored index once used so later reads do not override the new choice.
            PrefUtils.putInt(appContext, "MovieBox", "current_idx", -1);
            refreshPlaybackSettings();
            return;
        }

        PrefUtils.putInt(appContext, "MovieBox", "current_idx", -1);
        updateSavedProgress();
        currentIndex = intent.getIntExtra("PlayIdx", 0);
        playlist = newPlaylist;
        playlistSize = playlist.size();

        MovieBoxApplication.getInstance().setPlaylist(playlist);
        MovieBoxApplication.getInstance().setCurrentContent(null);

        mediaList = MediaLibrary.getInstance(mediaPlayer);
        AppUtils.execute(new LoadPlaylistTask(this), new Void[0]);
        mediaPlayer.setEventListener(playerEvents);

        // Makes the next Stopped event reload the library once more and then reset sourceType.
        sourceType = 0;
        refreshPlaybackSettings();
    }

    /**
     * Stops the AudioService and the player and detaches the video output; the activity stays
     * open, so callers that need to close call finish themselves.
     */
    private void releaseAndFinish() {
        stopAudioService();
        stopAndDetachVideo();
    }

    /**
     * Wraps the portrait title bar when it is present; callers null-check the result.
     */
    private void initControlsView() {
        LinearLayout root = findViewById(R.id.activity_title);
        if (root == null) {
            controlsView = null;
        } else {
            controlsView = new ControlsView(root);
        }
    }

    /**
     * Builds a new order from playlistSize and currentIndex and persists it as text.
     */
    private void shufflePlaylist() {
        shuffleOrder = AppUtils.shuffleIndices(playlistSize, currentIndex);
        String serialized = AppUtils.join(shuffleOrder);
        PrefUtils.putString(appContext, "MovieBox", "PlayShuffleNums", serialized);
    }

    /**
     * shouldSyncProgressBar is true only for TimeChanged events; it then leaves the bar alone
     * while a drag seek (mode 3) is moving it. An out-of-range time is shown as 0. For a total of
     * 95000 and time 30500, the labels show 30 seconds elapsed and 64 seconds remaining.
     */
    @SuppressLint("SetTextI18n")
    private void updateProgressUi(boolean shouldSyncProgressBar) {
        int totalDuration = (int) mediaPlayer.getLength();
        long currentMs;
        int maxDuration = totalDuration;

        if (MediaTypeChecker.isStreamItem(playlist.get(currentIndex))) {
            totalDuration = (int) (playlist.get(currentIndex).getDuration() * 1000f);
            maxDuration = totalDuration;
            currentMs = (long) (mediaPlayer.getPosition() * (float) totalDuration);
        } else {
            currentMs = mediaPlayer.getTime();
        }

        if (currentMs <= 0 || currentMs > totalDuration) {
            currentMs = 0;
        }

        progressBar.setMax(maxDuration);
        if (!shouldSyncProgressBar || gestureMode != 3) {
            progressBar.setProgress((int) currentMs);
        }

        if (currentMs <= totalDuration) {
            long remainingSeconds = (totalDuration - currentMs) / 1000L;
            remainingTimeText.setText("-" + AppUtils.formatTime(appContext, remainingSeconds));
        }

        long currentSeconds = currentMs / 1000L;
        currentTimeText.setText(AppUtils.formatTime(appContext, currentSeconds));
    }

    /**
     * Saves the outgoing position, then moves to the next index in shuffle order or list order. At
     * the end it wraps only in repeat-all; otherwise the index is restored and nothing plays. For
     * example, index 2 of 3 in mode 1 stays at 2.
     */
    private void playNext() {
        int previousIndex = currentIndex;
        updateSavedProgress();

        if (shuffleEnabled) {
            shuffleIndex++;
            if (shuffleIndex >= playlistSize) {
                if (repeatMode == 2) {
                    shuffleIndex = 0;
                } else {
                    shuffleIndex = playlistSize - 1;
                    return;
                }
            }
            currentIndex = shuffleOrder.get(shuffleIndex);
        } else {
            currentIndex++;
            if (currentIndex >= playlistSize) {
                if (repeatMode == 2) {
                    currentIndex = 0;
                } else {
                    currentIndex = previousIndex;
                    return;
                }
            }
        }
        playIndex(currentIndex, 0);
    }

    /**
     * Runs once per started item. If resume is enabled it reads the saved position and seeks to it
     * 300 ms later, pausing first when the item was paused before. It also clears the item's new
     * flag and reapplies the saved speed.
     */
    private void onTrackStarted() {
        if (!saveProgressEnabled) return;

        ContentItemData item = playlist.get(currentIndex);
        boolean historyEnabled = PrefUtils.getBoolean(appContext, "MovieBox", "FinishTimeMemo", false);
        if (historyEnabled || resumeOnFirstPlay) {
            float resumeMs = AppDatabase.getInstance(appContext).getLastPosition(item.getHid());
            if (resumeWasPaused) {
                uiHandler.postDelayed(() -> pauseAndSeek(resumeMs), 300);
                playPauseButton.setImageResource(R.drawable.ic_btn_play_svg);
            } else {
                uiHandler.postDelayed(() -> seekToFraction(resumeMs), 300);
            }
            resumeWasPaused = false;
            resumeOnFirstPlay = false;

        }
        // Refresh the new flag.
        if (item.getNewFlag() == 1) {
            Intent intent = new Intent("com.lornelio.moviebox.refresh.new.flag");
            intent.putExtra("ContentHid", item.getHid());
            sendBroadcast(intent);
        }
        applySavedSpeed();
        saveProgressEnabled = false;
    }

    /**
     * Requires a known length, a ready player and a position before the end. The preference value
     * is multiplied by 1000, so it is read as seconds; the default 10 moves 20000 ms to 30000 ms.
     */
    private void seekForwardStep() {
        long duration = mediaPlayer.getLength();
        long current = mediaPlayer.getTime();

        if (MediaTypeChecker.isStreamItem(playlist.get(currentIndex))) {
            duration = (long) (playlist.get(currentIndex).getDuration() * 1000f);
            current = (long) (mediaPlayer.getPosition() * duration);
        }

        if (duration > 0 && ready && current < duration) {
            int jumpMs = Integer.parseInt(
                    PrefUtils.getString(appContext, "MovieBox", "BetweenReturnTime", "10"));
            long target = current + jumpMs * 1000L;
            seekToMs((int) (target > 0 ? target : 0));
        }
    }

    /**
     * Targets within 5 seconds of the end restart from 0; for a 100000 ms track, 96000 + 5000 >=
     * 100000, so it seeks to 0. Streams seek by fraction of the stored duration, other items by
     * absolute time.
     */
    private void seekToMs(int targetMs) {
        int total = (int) mediaPlayer.getLength();
        boolean isLocal = MediaTypeChecker.isStreamItem(playlist.get(currentIndex));
        if (isLocal) {
            total = (int) (playlist.get(currentIndex).getDuration() * 1000f);
        }

        if (targetMs + 5000 >= total) {
            targetMs = 0;
        }

        if (isLocal) {
            mediaPlayer.setPosition((float) targetMs / (float) total);
        } else {
            mediaPlayer.setTime(targetMs);
        }
        updateProgressUi(false);
    }

    /**
     * Mirror of playNext, moving backwards; at the start it wraps to the last item only in
     * repeat-all.
     */
    private void playPrevious() {
        int oldIndex = currentIndex;
        updateSavedProgress();
        if (shuffleEnabled) {
            shuffleIndex--;
            if (shuffleIndex < 0) {
                if (repeatMode == 2) {
                    shuffleIndex = playlistSize - 1;
                } else {
                    shuffleIndex = 0;
                    return;
                }
            }
            currentIndex = shuffleOrder.get(shuffleIndex);
        } else {
            currentIndex--;
            if (currentIndex < 0) {
                if (repeatMode == 2) {
                    currentIndex = playlistSize - 1;
                } else {
                    currentIndex = oldIndex;
                    return;
                }
            }
        }
        playIndex(currentIndex, 0);
    }

    /**
     * Runs from onResume. A stored index wins over currentIndex; if a finished-player broadcast
     * left pendingResume set and nothing is playing, it replays that item. It then publishes the
     * current item, clears the stored index and chooses the video surface or audio cover with the
     * same path rule as playIndex. Exceptions are swallowed.
     */
    private void resumeFromPrefs() {
        try {
            int storedIndex = PrefUtils.getInt(appContext, "MovieBox", "current_idx", -1);
            int playIdx = storedIndex > -1 ? storedIndex : currentIndex;
            ContentItemData item = playlist.get(playIdx);

            if (!mediaPlayer.isPlaying() && pendingResume) {
                if (!MediaTypeChecker.isStreamItem(item)) {
                    // Re-select the video track before replaying.
                    mediaPlayer.setVideoTrack(-1);
                    mediaPlayer.setVideoTrack(0);
                }
                playIndex(storedIndex > -1 ? storedIndex : currentIndex, 0);
                pendingResume = false;
            }

            mediaPlayer.setEventListener(playerEvents);
            if (storedIndex >= 0) {
                updateTrackInfo(storedIndex);
                currentIndex = storedIndex;
                if (playlist != null && playlist.size() > currentIndex) {
                    MovieBoxApplication.getInstance().setCurrentContent(playlist.get(currentIndex));
                    sendBroadcast(new Intent("com.lornelio.moviebox.select.content")
                            .setPackage("com.lornelio.moviebox"));

                    String source = MovieBoxApplication.getInstance().getPlayFrom();
                    if (source.contains("FromPlayList")) {
                        updatePlayFromIndex(currentIndex);
                    }
                }
                PrefUtils.putInt(appContext, "MovieBox", "current_idx", -1);
            } else {
                updateTrackInfo(currentIndex);
            }

            String path = playlist.get(currentIndex).getPath();
            File file = new File(path);
            if (MediaTypeChecker.isStreamPath(path)
                    || TextUtils.isEmpty(path)
                    || file.exists()
                    || (!path.contains(".mp3") && !path.contains("audio"))) {
                showVideo();
            } else {
                showAudioCover();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The order matters: setupViews needs the player, loadIntentData needs the player for
     * MediaLibrary, refreshPlaybackSettings needs the bound bars and buttons, and
     * applyRotationMode needs rotateButton.
     */
    private void init() {
        PrefUtils.putInt(appContext, "MovieBox", "current_idx", -1);

        initReceiver();
        initPlayer();
        setupViews(getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT);

        loadIntentData();
        refreshPlaybackSettings();
        setupAdapter();

        autoRotate = PrefUtils.getBoolean(getApplicationContext(), "MovieBox", "play_rotate_mode", true);
        applyRotationMode();

        hideAnimation = AnimationUtils.loadAnimation(appContext, R.anim.hide_anim);
        hideAnimation.setAnimationListener(this);
        scheduleAutoHide();
    }

    /**
     * Requires a known length, a ready player and a non-zero position; the jump is the
     * "BetweenSendTime" preference in seconds, and a target below 0 becomes 0.
     */
    private void seekBackwardStep() {
        long duration = mediaPlayer.getLength();
        long current = mediaPlayer.getTime();

        if (MediaTypeChecker.isStreamItem(playlist.get(currentIndex))) {
            duration = (long) (playlist.get(currentIndex).getDuration() * 1000f);
            current = (long) (mediaPlayer.getPosition() * duration);
        }

        if (duration > 0 && ready && current != 0) {
            int jumpMs = Integer.parseInt(
                    PrefUtils.getString(appContext, "MovieBox", "BetweenSendTime", "10"));
            long target = current - jumpMs * 1000L;
            seekToMs((int) (target > 0 ? target : 0));
        }
    }

    /**
     * Auto mode follows the sensor; manual mode locks to the sensor variant of the current
     * orientation. The choice is persisted.
     */
    private void applyRotationMode() {
        if (rotateButton == null) return;

        if (autoRotate) {
            rotateButton.setImageResource(R.drawable.ic_btn_rotate_scr_svg);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            rotateButton.setImageResource(R.drawable.ic_btn_rotate_manual_svg);
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        PrefUtils.putBoolean(getApplicationContext(), "MovieBox", "play_rotate_mode", autoRotate);
    }

    private void showVideo() {
        audioCover.setVisibility(View.GONE);
        videoSurface.setVisibility(View.VISIBLE);
    }

    /**
     * Clamps the target to 0..total, shows it with the signed distance from seekStartTime, seeks
     * and records it as seekTargetTime for the next drag step.
     */
    @SuppressLint("SetTextI18n")
    private void seekPreview(int targetMs) {
        int total = (int) mediaPlayer.getLength();
        ContentItemData item = playlist.get(currentIndex);
        if (MediaTypeChecker.isStreamItem(item)) {
            total = (int) (playlist.get(currentIndex).getDuration() * 1000f);
        }

        // Any target within 1 ms of the end is treated as the end.
        if (targetMs + 1 >= total) {
            targetMs = total;
        }
        if (targetMs <= 0) {
            targetMs = 0;
        }

        seekTimeText.setText(AppUtils.formatTime(appContext, targetMs / 1000));
        String sign = targetMs - seekStartTime > 0L ? "+" : "-";
        String label = AppUtils.formatTime(appContext, Math.abs(targetMs - seekStartTime) / 1000L);
        seekInfoText.setText("[" + sign + label + "]");

        if (MediaTypeChecker.isStreamItem(item)) {
            mediaPlayer.setPosition((float) targetMs / (float) total);
        } else {
            mediaPlayer.setTime(targetMs);
        }

        seekTargetTime = targetMs;
        updateProgressUi(false);
    }

    /**
     * Maps the saved rate to bar progress; 1.25 becomes 125.
     */
    private void applySavedSpeed() {
        float saved = PrefUtils.getFloat(appContext, "MovieBox", "PlaySpeed", 1.0f);
        int progress = (int) (saved * 100f);
        applySpeed(progress);
    }

    /**
     * Android 13 and later take the not-exported flag directly, earlier versions get it through
     * ContextCompat. A registration failure is swallowed.
     */
    private void initReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lornelio.moviebox.player.finished");
            filter.addAction("com.lornelio.moviebox.audioservice.play.index");
            filter.addAction("com.lornelio.moviebox.rename.content");
            filter.addAction("com.lornelio.moviebox.contents.deleted");
            filter.addAction("com.lornelio.moviebox.player.remote.Backward");
            filter.addAction("com.lornelio.moviebox.player.remote.Play");
            filter.addAction("com.lornelio.moviebox.player.remote.Pause");
            filter.addAction("com.lornelio.moviebox.player.remote.Stop");
            filter.addAction("com.lornelio.moviebox.player.remote.Forward");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(intentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(this, intentReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The bar's 0..200 maps to a 0.00x..2.00x rate; 150 shows "1.50x". The rate is persisted, and
     * onDestroy resets it to 1.
     */
    @SuppressLint("SetTextI18n")
    private void applySpeed(int progress) {
        speedBar.setProgress(progress);
        float speed = (float) progress / 100f;
        mediaPlayer.setRate(speed);

        String speedLabel = String.format(Locale.US, "%.2fx", speed);
        speedText.setText(speedLabel);
        PrefUtils.putFloat(appContext, "MovieBox", "PlaySpeed", speed);
    }

    /**
     * A new adapter is made on each call because setupViews may have bound a different list view
     * for the new orientation.
     */
    private void setupAdapter() {
        playlistAdapter = new PlaylistAdapter();
        playlistView.setAdapter(playlistAdapter);
    }

    /**
     * Portrait scrolls the title across the full width; landscape uses 90 percent of the width and
     * stops scrolling.
     */
    private void showTitle(String title) {
        titleText.setText(title);

        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        int screenHeight = screenSize.y;
        int screenWidth = screenSize.x;

        if (screenHeight > screenWidth) {
            titleText.setScrollWidth(screenWidth);
            titleText.setSpeed(1.5f);
            titleText.startScroll();
            titleText.setSelected(true);
        } else {
            titleText.setScrollWidth((float) screenWidth * 0.9f);
            titleText.stopScroll();
        }
    }

    /**
     * Marks the activity audio-only and turns off the video track.
     */
    public void disableVideo() {
        noVideoTrack = true;
        mediaPlayer.setVideoTrack(-1);
    }

    private void initPlayer() {
        mediaPlayer = PlayerFactory.getMediaPlayer();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * -1 means read the system volume into the bar; any other value sets both bar and system
     * volume without showing the system UI. Either way the value is persisted, and failures are
     * swallowed.
     */
    private void setVolume(int index) {
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }

            if (index == -1) {
                index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                volumeBar.setProgress(index);
            } else {
                volumeBar.setProgress(index);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
            }
            PrefUtils.putInt(appContext, "MovieBox", "PlaySoundVolumn", index);
        } catch (Exception ignore) {
        }
    }

    /**
     * Restores volume (half of maxVolume by default), starts the volume watcher once, and
     * reapplies repeat and shuffle state; enabling shuffle here rebuilds the order and restarts it
     * at position 0.
     */
    private void refreshPlaybackSettings() {
        volumeLevel = PrefUtils.getInt(appContext, "MovieBox", "PlaySoundVolumn", maxVolume / 2);
        setVolume(volumeLevel);

        if (volumeThread == null) {
            volumeThread = new VolumeWatcherThread();
            volumeThread.start();
        }

        repeatMode = PrefUtils.getInt(appContext, "MovieBox", "play_repeat_mode", 1);
        updateRepeatButton();

        shuffleEnabled = PrefUtils.getBoolean(appContext, "MovieBox", "PlayShuffle", false);
        if (shuffleEnabled) {
            shuffleButton.setColorFilter(ContextCompat.getColor(appContext, R.color.icon_theme_color));
            shuffleButton.setBackgroundResource(R.drawable.ic_dark_bubble_svg);
            shufflePlaylist();
            shuffleIndex = 0;
        } else {
            shuffleButton.setColorFilter(ContextCompat.getColor(appContext, R.color.media_icon_color));
            shuffleButton.setBackgroundResource(2131034131);
        }
    }

    private void showAudioCover() {
        audioCover.setVisibility(View.VISIBLE);
        videoSurface.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds the orientation-specific views and wires their listeners; runs from init and
     * onConfigurationChanged. The video, subtitle and frame views are looked up only once, and the
     * surface callback, event listener, volume range and gesture detector are set on every call.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews(boolean isPortrait) {
        playIcon = new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_list_thick_svg, getTheme()), null, null);
        pauseIcon = new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play_list_close_svg, getTheme()), null, null);
        Drawable backDrawable = new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_exit_arrow_svg, getTheme()), null, null);

        Drawable prevDrawable = BitmapUtils.scaleDrawable(appContext,
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_btn_prev_svg, getTheme()), 0.8f);
        Drawable nextDrawable = BitmapUtils.scaleDrawable(appContext,
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_btn_next_svg, getTheme()), 0.8f);

        if (videoSurface == null) {
            videoSurface = findViewById(R.id.surface);
        }
        if (subtitleSurface == null) {
            subtitleSurface = findViewById(R.id.subtitles_surface);
        }
        if (backgroundLayout == null) {
            backgroundLayout = findViewById(R.id.player_surface_frame);
        }

        TextView speedResetText;
        RecycleExceptionImageView sideBarButton;
        if (isPortrait) {
            findViewById(R.id.activity_below_container).setVisibility(View.VISIBLE);
            findViewById(R.id.media_rail).setVisibility(View.GONE);
            bottomControls = findViewById(R.id.activity_below_container);

            initControlsView();
            ImageView prevBtn = controlsView.root.findViewById(R.id.back);
            prevBtn.setImageDrawable(backDrawable);
            prevBtn.setOnClickListener(this::onPrevClick);
            controlsView.playlistButton.setImageDrawable(playIcon);
            controlsView.playlistButton.setOnClickListener(this::onPlaylistToggleClick);
            // Consumes touches on the title bar so they do not reach the video gesture handling.
            controlsView.root.setOnTouchListener((view, event) -> ignoreTouch2(view, event));

            ((ImageView) findViewById(R.id.bt_prev_12)).setImageDrawable(prevDrawable);
            ((ImageView) findViewById(R.id.bt_next_12)).setImageDrawable(nextDrawable);
            speedBar = findViewById(R.id.speed_control);
            volumeBar = findViewById(R.id.volume_control);
            progressBar = findViewById(R.id.progress_bar);
            currentTimeText = findViewById(R.id.current_time);
            remainingTimeText = findViewById(R.id.total_time);
            speedText = findViewById(R.id.speed);
            titleText = findViewById(R.id.txt_title);
            speedResetText = findViewById(2131231557);
            sleepTimerText = findViewById(R.id.bt_play_time);
            rotateButton = findViewById(R.id.bt_rot_orienta);
            leftTouchArea = findViewById(R.id.bt_prev);
            playPauseButton = findViewById(R.id.bt_play_12);
            rightTouchArea = findViewById(R.id.bt_next);
            sideBarButton = findViewById(R.id.bt_play_side);
            repeatButton = findViewById(R.id.bt_repeat);
            shuffleButton = findViewById(R.id.bt_play_shuffle);
            playlistView = findViewById(R.id.play_list);
            controlBar = findViewById(R.id.activity_controller);
            leftPanel = findViewById(2131231368);
            rightPanel = findViewById(2131231367);
            seekTimeText = findViewById(R.id.txt_time_update);
            seekInfoText = findViewById(R.id.txt_msg);
        } else {
            findViewById(R.id.activity_below_container).setVisibility(View.GONE);
            findViewById(R.id.media_rail).setVisibility(View.VISIBLE);
            bottomControls = findViewById(R.id.media_rail);

            ((ImageView) findViewById(2131231081)).setImageDrawable(prevDrawable);
            ((ImageView) findViewById(2131231080)).setImageDrawable(nextDrawable);
            speedBar = findViewById(R.id.speed_control_l);
            volumeBar = findViewById(R.id.volume_control_l);
            progressBar = findViewById(R.id.progress_bar_l);
            currentTimeText = findViewById(R.id.current_time_l);
            remainingTimeText = findViewById(R.id.total_time_l);
            speedText = findViewById(R.id.speed_l);
            titleText = findViewById(R.id.txt_title_l);
            speedResetText = findViewById(2131231541);
            sleepTimerText = findViewById(R.id.bt_play_time_l);
            rotateButton = findViewById(R.id.bt_rot_orienta_l);
            leftTouchArea = findViewById(R.id.bt_prev_l);
            playPauseButton = findViewById(R.id.bt_play_l);
            rightTouchArea = findViewById(R.id.bt_next_l);
            sideBarButton = findViewById(R.id.bt_play_side_l);
            repeatButton = findViewById(R.id.bt_repeat_l);
            shuffleButton = findViewById(R.id.bt_play_shuffle_l);
            playlistView = findViewById(R.id.play_list_l);
            controlBar = findViewById(2131231140);
            leftPanel = findViewById(2131231359);
            rightPanel = findViewById(2131231358);
            seekTimeText = findViewById(R.id.txt_time_update_l);
            seekInfoText = findViewById(R.id.txt_msg_l);
            landscapeControls = findViewById(R.id.controls_layout_30);

            // In landscape the back drawable sits on R.id.brief, and its click runs the same back
            // handling as portrait.
            RecycleExceptionImageView nextBtn = findViewById(R.id.brief);
            nextBtn.setImageDrawable(backDrawable);
            nextBtn.setOnClickListener(this::onNextClick);

            landscapePrevButton = findViewById(R.id.b_list);
            landscapePrevButton.setImageDrawable(playIcon);
            landscapePrevButton.setOnClickListener(this::onPlayerToggleClick);
            landscapeControls.setOnTouchListener(MoviePlayerActivity::ignoreTouchStatic);
        }

        // Only user drags after playback is ready seek; programmatic updates from updateProgressUi
        // are ignored.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && ready) {
                    cancelAutoHide();
                    seekPreview(progress);
                    scheduleAutoHide();
                }
            }

            // Records the start position for the signed jump label and shows the seek banner
            // during the drag.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                uiHandler.removeMessages(11);
                uiHandler.sendEmptyMessage(10);
                long elapsed = mediaPlayer.getTime();
                if (MediaTypeChecker.isStreamItem(playlist.get(currentIndex))) {
                    long duration = (long) (playlist.get(currentIndex).getDuration() * 1000f);
                    elapsed = (long) (mediaPlayer.getPosition() * duration);
                }
                seekStartTime = elapsed;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                uiHandler.removeMessages(11);
                uiHandler.sendEmptyMessageDelayed(11, 2000L);
            }
        });

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    cancelAutoHide();
                    setVolume(progress);
                    scheduleAutoHide();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    cancelAutoHide();
                    applySpeed(progress);
                    scheduleAutoHide();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        titleText.setOnClickListener(this);
        speedResetText.setOnClickListener(this);
        rotateButton.setOnClickListener(this);

        leftTouchArea.setOnTouchListener((view, event) -> onLeftTouch(view, event));

        // Reposts itself every 50 ms, so a held button keeps seeking until ACTION_UP removes it.
        fastRewindRunnable = new Runnable() {
            @Override
            public void run() {
                cancelAutoHide();
                seekBackwardStep();
                scheduleAutoHide();
                uiHandler.postDelayed(this, 50);
            }
        };

        playPauseButton.setOnClickListener(this);

        rightTouchArea.setOnTouchListener((view, event) -> onRightTouch(view, event));

        fastForwardRunnable = new Runnable() {
            @Override
            public void run() {
                cancelAutoHide();
                seekForwardStep();
                scheduleAutoHide();
                uiHandler.postDelayed(this, 50);
            }
        };

        sideBarButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        sleepTimerText.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        videoSurface.setOnTouchListener((view, event) -> onVideoTouch(view, event));
        playlistView.setOnItemClickListener((parent, view, position, id) ->
                onPlaylistItemClick(parent, view, position, id));

        controlBar.setOnTouchListener((v, event) -> ignoreTouch(v, event));

        audioCover = findViewById(R.id.album_image);
        // The holder's callbacks drive VLC output: surfaceChanged attaches the views and
        // surfaceDestroyed detaches them.
        surfaceHolder = videoSurface.getHolder();
        surfaceHolder.setFormat(PixelFormat.RGBX_8888);
        surfaceHolder.addCallback(this);

        videoLayout = findViewById(R.id.video_container);
        mediaPlayer.setEventListener(playerEvents);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(maxVolume);

        noVideoTrack = false;
        speedBar.setMax(200);
        // Syncs the flag with the newly bound list view, which may differ after rotation.
        playlistVisible = playlistView.getVisibility() == View.VISIBLE;

        // The detector's own gesture listener does nothing; only the single-tap callback acts.
        gestureDetector = new GestureDetector(appContext, new NoOpGestureListener());
        gestureDetector.setOnDoubleTapListener(new SingleTapToggleListener());
        // Hides the seek banner on the freshly bound views.
        uiHandler.sendEmptyMessage(11);
    }

    /**
     * Hiding also closes both side panels; showing does not reopen them.
     */
    private void setBottomBarVisible(boolean on) {
        if (on) {
            controlBar.setVisibility(View.VISIBLE);
        } else {
            controlBar.setVisibility(View.GONE);
            rightPanel.setVisibility(View.GONE);
            leftPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Two items match when hids and path lists are equal and keys are equal or both empty; an
     * empty key and a null key count as the same.
     */
    private boolean isSameContent(ContentItemData left, ContentItemData right) {
        if (!left.getHid().equals(right.getHid())) return false;
        if (!left.getPaths().equals(right.getPaths())) return false;

        String leftKey = left.getKey();
        String rightKey = right.getKey();
        if (TextUtils.isEmpty(leftKey) && TextUtils.isEmpty(rightKey)) return true;

        return !TextUtils.isEmpty(leftKey)
                && !TextUtils.isEmpty(rightKey)
                && leftKey.equals(rightKey);
    }

    /**
     * 0 and 8 are the values of View.VISIBLE and View.GONE. Showing also restarts the auto-hide
     * timer, and errors such as a missing view are swallowed.
     */
    private void setControlsVisible(boolean on) {
        try {
            if (on) {
                if (appContext.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
                    controlsView.setVisibility(0);
                } else {
                    landscapeControls.setVisibility(View.VISIBLE);
                }
                cancelAutoHide();
                scheduleAutoHide();
            } else {
                if (appContext.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT) {
                    controlsView.setVisibility(8);
                } else {
                    landscapeControls.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Order-sensitive: the same items in a different order do not match, and an empty list never
     * matches.
     */
    private boolean isSamePlaylist(ArrayList<ContentItemData> current, ArrayList<ContentItemData> incoming) {
        if (current == null || current.isEmpty()) return false;
        if (incoming == null || incoming.isEmpty()) return false;
        if (current.size() != incoming.size()) return false;

        for (int i = 0; i < current.size(); i++) {
            if (!isSameContent(current.get(i), incoming.get(i))) return false;
        }
        return true;
    }

    private void showBottomBar() {
        if (appContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            controlsView.setVisibility(0);
        } else {
            landscapeControls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the surface buffer to the video's native size; a holder cleared by stopAndDetachVideo
     * is fetched again first.
     */
    private void fixSurfaceSize() {
        if (surfaceHolder == null) {
            surfaceHolder = videoSurface.getHolder();
        }
        if (surfaceHolder != null) {
            surfaceHolder.setFixedSize(videoWidth, videoHeight);
        }
    }

    /**
     * Unlike hidePlaylist, it does not restart the hide timer, and scheduleAutoHide refuses while
     * the list is visible, so the controls stay up with the list.
     */
    private void showPlaylist() {
        playlistVisible = true;

        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            controlsView.playlistButton.setImageDrawable(pauseIcon);
        } else {
            landscapePrevButton.setImageDrawable(pauseIcon);
        }
        playlistView.setVisibility(View.VISIBLE);

        // scroll to selected.
        if (currentIndex >= playlistView.getLastVisiblePosition()) {
            playlistView.smoothScrollToPosition(currentIndex);
        }
        if (currentIndex <= playlistView.getFirstVisiblePosition()) {
            playlistView.smoothScrollToPosition(currentIndex);
        }
        setBottomBarVisible(true);
        showBottomBar();
    }

    private void onPrevClick(View view) {
        handleBackPress();
    }

    /**
     * Replaces any open TipPopup with a new one for the sleep timer; the mode argument is 1 while
     * the timer runs, 0 otherwise. The popup is anchored to the bottom of the bound control block
     * and is not shown if that block is missing.
     */
    private void showSpeedPopup() {
        if (tipPopup != null) {
            tipPopup.dismiss();
            tipPopup = null;
        }

        String dialogTitle = getString(R.string.sleep_timer_none);
        int maxMinutesValue = 86400;

        tipPopup = new TipPopup(getParent() == null ? this : this.getParent(),
                this, sleepTimerOn ? 1 : 0, dialogTitle, maxMinutesValue);
        tipPopup.update();
        if (!tipPopup.isShowing()) {
            if (bottomControls != null) {
                tipPopup.showAtLocation(bottomControls, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        }
    }

    /**
     * The same toggle as onPlayerToggleClick, wired to the portrait list button.
     */
    private void onPlaylistToggleClick(View view) {
        if (playlistVisible) {
            cancelAutoHide();
            hidePlaylist();
            scheduleAutoHide();
        } else {
            cancelAutoHide();
            showPlaylist();
        }
    }

    /**
     * Opening the right panel closes the left one; closing it leaves the left panel unchanged.
     */
    private void toggleSideBar() {
        if (rightPanel.getVisibility() == View.VISIBLE) {
            rightPanel.setVisibility(View.GONE);
        } else {
            rightPanel.setVisibility(View.VISIBLE);
            leftPanel.setVisibility(View.GONE);
        }
    }

    private static boolean ignoreTouch(View view, MotionEvent event) {
        return true;
    }

    private static boolean ignoreTouch2(View view, MotionEvent event) {
        return true;
    }

    /**
     * The order is rebuilt on both transitions; when enabling, shuffleIndex is set to the current
     * item's place in the new order.
     */
    private void toggleShuffle() {
        shuffleEnabled = !shuffleEnabled;
        PrefUtils.putBoolean(appContext, "MovieBox", "PlayShuffle", shuffleEnabled);
        shufflePlaylist();

        if (shuffleEnabled) {
            shuffleIndex = AppUtils.indexOf(shuffleOrder, currentIndex);
            shuffleButton.setColorFilter(ContextCompat.getColor(appContext, R.color.icon_theme_color));
            shuffleButton.setBackgroundResource(R.drawable.ic_dark_bubble_svg);
        } else {
            shuffleButton.setColorFilter(ContextCompat.getColor(appContext, R.color.media_icon_color));
            shuffleButton.setBackgroundResource(2131034131);
        }
    }

    private void onNextClick(View view) {
        handleBackPress();
    }

    /**
     * Mode 1 finishes after the last item and sets finishOnEnd; for example, a list of 4 at index
     * 3 gives 4 - 3 = 1, so it finishes. Mode 2 wraps to the start. With shuffle, passing the end
     * of the order finishes unless in mode 2.
     */
    private void advancePlayback() {
        if (repeatMode == 0
                || repeatMode == 3) {
            return;
        }

        updateSavedProgress();
        if (shuffleEnabled) {
            shuffleIndex++;
            if (repeatMode == 2) {
                if (shuffleIndex >= playlistSize) {
                    shuffleIndex = 0;
                }
            } else if (shuffleIndex >= playlistSize) {
                releaseAndFinish();
                finish();
                return;
            }
            currentIndex = shuffleOrder.get(shuffleIndex);
        } else {
            if (repeatMode == 1) {
                if (playlistSize - currentIndex <= 1) {
                    releaseAndFinish();
                    finishOnEnd = true;
                    finish();
                    return;
                }
                currentIndex++;
            } else {
                currentIndex++;
                if (currentIndex >= playlistSize) {
                    currentIndex = 0;
                }
            }
        }
        playIndex(currentIndex, 0);
    }

    private void onPlayerToggleClick(View view) {
        if (playlistVisible) {
            cancelAutoHide();
            hidePlaylist();
            scheduleAutoHide();
        } else {
            cancelAutoHide();
            showPlaylist();
        }
    }

    /**
     * Does not remove an earlier message 4, so callers call cancelAutoHide first to avoid an early
     * hide.
     */
    private void scheduleAutoHide() {
        if (playlistView.getVisibility() == View.VISIBLE) return;
        uiHandler.sendEmptyMessageDelayed(4, 5000L);
    }

    public void openFrameTab() {
        Intent intent = new Intent();
        intent.setClass(appContext, FrameTabActivity.class);
        startActivity(intent);
    }

    /**
     * The reference is cleared only when the popup is showing; a hidden popup stays referenced.
     */
    public void dismissPopup() {
        if (tipPopup == null) return;
        if (tipPopup.isShowing()) {
            tipPopup.dismiss();
            tipPopup = null;
        }
    }

    public void showToast(final String msg) {
        AppUtils.showToast(appContext, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Type 0 starts the countdown with the chosen value, and a non-positive value just turns the
     * timer off. Any other type stops the timer and resets the label. The flag is flipped only
     * after a start or a stop.
     */
    @Override
    public void onTipSelected(int type, int minutes) {
        dismissPopup();

        if (type == 0) {
            if (minutes <= 0) {
                sleepCountdown = 0;
                sleepTimerOn = false;
                return;
            }
            sleepCountdown = minutes;
            timerHandler.post(sleepRunnable);
        } else {
            sleepCountdown = 0;
            timerHandler.removeCallbacks(sleepRunnable);
            sleepTimerText.setText(getResources().getString(R.string.sleep_timer_none));
        }
        sleepTimerOn = !sleepTimerOn;
    }

    @Override
    public void onTipDismissed() {
        dismissPopup();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hides the controls after the fade so they do not snap back when the animation ends.
        setControlsVisible(false);
        setBottomBarVisible(false);
    }

    /**
     * Each control is matched by its portrait and landscape id. The hide timer is stopped while
     * the bar is visible and restarted after the action.
     */
    @Override
    public void onClick(View view) {
        if (controlBar.getVisibility() == View.VISIBLE) {
            cancelAutoHide();
        }
        if (view.getId() == 2131231557 || view.getId() == 2131231541) {
            applySpeed(100);
        } else if (view.getId() == R.id.bt_play_12 || view.getId() == R.id.bt_play_l) {
            togglePlayPause();
        } else if (view.getId() == R.id.bt_play_side || view.getId() == R.id.bt_play_side_l) {
            toggleSideBar();
        } else if (view.getId() == R.id.bt_repeat || view.getId() == R.id.bt_repeat_l) {
            cycleRepeatMode();
        } else if (view.getId() == R.id.bt_play_time || view.getId() == R.id.bt_play_time_l) {
            showSpeedPopup();
        } else if (view.getId() == R.id.bt_play_shuffle || view.getId() == R.id.bt_play_shuffle_l) {
            toggleShuffle();
        } else if (view.getId() == R.id.bt_rot_orienta || view.getId() == R.id.bt_rot_orienta_l) {
            autoRotate = !autoRotate;
            applyRotationMode();
        }
        scheduleAutoHide();
    }

    /**
     * Rebinds views for the new orientation, reapplies settings and adapter, refreshes the track
     * info and restarts the hide timer.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cancelAutoHide();

        setupViews(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        refreshPlaybackSettings();
        setupAdapter();
        updateTrackInfo(currentIndex);
        scheduleAutoHide();
    }

    /**
     * A confirmed single tap shows hidden controls or, when they are visible, sends message 4 to
     * fade them at once; taps are ignored while the list is open.
     */
    public class SingleTapToggleListener implements GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
            if (playlistVisible) return true;
            if (controlBar.getVisibility() != View.VISIBLE) {
                setControlsVisible(true);
                setBottomBarVisible(true);
            } else {
                cancelAutoHide();
                uiHandler.sendEmptyMessage(4);
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(@NonNull MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(@NonNull MotionEvent e) {
            return false;
        }
    }

    /**
     * Caches each row's views in the row's tag so recycled rows skip findViewById.
     */
    private static class PlaylistViewHolder {
        TextView indexText;
        TextView titleText;
        TextView durationText;
        FrameLayout playingOverlay;
        ProgressBar playingProgress;
        ImageView playingIcon;
    }

    /**
     * Closes at once on a CPU libVLC cannot run on. A missing intent or an empty PlayQueue returns
     * to FrameTabActivity; otherwise the queue becomes the playlist and init runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appContext is the activity itself, which is why other methods can cast it to Activity to
        // call finish.
        appContext = this;

        setContentView(R.layout.player_activity);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (!VLCUtil.hasCompatibleCPU(this)) {
            finish();
            return;
        }

        initControlsView();

        Intent intent = getIntent();
        if (intent == null) {
            openFrameTab();
            finish();
            return;
        }

        playlist = new ArrayList<>(PlayQueue.getInstance().getItems());
        if (playlist.isEmpty()) {
            openFrameTab();
            finish();
            return;
        }

        MovieBoxApplication.getInstance().setPlaylist(playlist);
        init();
    }

    /**
     * Unregisters the receiver, stops the watcher thread, releases playback and resets the
     * app-wide player state; each step swallows its own errors.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (intentReceiver != null) {
                unregisterReceiver(intentReceiver);
            }
        } catch (Exception ignore) {
        }

        if (volumeThread != null && volumeThread.isAlive()) {
            try {
                volumeThread.interrupt();
                volumeThread = null;
            } catch (Exception ignore) {
            }
        }

        try {
            releaseAndFinish();
            mediaPlayer.setEventListener(null);
            timerHandler.removeCallbacks(sleepRunnable);
            // Resets the saved rate so the next session starts at normal speed.
            PrefUtils.putFloat(appContext, "MovieBox", "PlaySpeed", 1f);

            audioManager = null;
            MovieBoxApplication.getInstance().setPlayState(-1);
            MovieBoxApplication.getInstance().setCurrentContent(null);
            MovieBoxApplication.getInstance().setPlayerMode(-1);
            MovieBoxApplication.getInstance().setPlayFrom("");
        } catch (Exception ignore) {
        }
    }

    /**
     * Volume keys move the system volume and sync the bar; back defers to handleBackPress. Every
     * other key returns true and is consumed here without reaching the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;

            case KeyEvent.KEYCODE_BACK:
                if (handleBackPress()) {
                    return super.onKeyDown(keyCode, event);
                }
                return false;
        }
        return true;
    }

    /**
     * A "KillPlayer" extra closes the player; otherwise it takes foreground control and handles
     * the new intent.
     */
    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        if (playlistView != null) {
            playlistVisible = playlistView.getVisibility() == View.VISIBLE;
        } else {
            playlistVisible = false;
        }

        if (intent.getBooleanExtra("KillPlayer", false)) {
            finish();
            return;
        }

        MovieBoxApplication.getInstance().setPlayerMode(0);
        handleIntent(intent);
    }

    /**
     * When VLC reports zero size, the item's stored [width, height] is used after clamping the
     * index into range; either way message 3 is coalesced so only one fit runs.
     */
    @Override
    public void onNewVideoLayout(IVLCVout vout, int width, int height,
                                 int visibleWidth, int visibleHeight,
                                 int sarNum, int sarDen) {
        if (width == 0 || height == 0) {
            if (currentIndex >= playlist.size()) {
                currentIndex = playlist.size() - 1;
            }
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            ArrayList<Integer> dimensions = playlist.get(currentIndex).getResolution();
            if (dimensions != null && dimensions.size() >= 2) {
                this.videoHeight = dimensions.get(1);
                this.videoWidth = dimensions.get(0);
                this.visibleHeight = dimensions.get(1);
                this.visibleWidth = dimensions.get(0);
            }
        } else {
            this.videoHeight = height;
            this.videoWidth = width;
            this.visibleWidth = visibleWidth;
            this.visibleHeight = visibleHeight;
        }
        this.sarNum = sarNum;
        this.sarDen = sarDen;

        uiHandler.removeMessages(3);
        uiHandler.sendEmptyMessage(3);
    }

    /**
     * Releases playback only when finishing. Otherwise it either switches to background mode or,
     * with background playback off, pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isFinishing()) {
            releasePlayback();
        }

        if (!isFinishing()
                && PrefUtils.getBoolean(appContext, "MovieBox", "PlayingBackground", true)) {
            MovieBoxApplication.getInstance().setPlayerMode(1);
        } else if (!isFinishing()
                && !PrefUtils.getBoolean(appContext, "MovieBox", "PlayingBackground", true)
                && mediaPlayer.isPlaying()) {
            togglePlayPause();
        }
    }

    /**
     * Resets audio-only state, re-registers with the tracker, restores the stored item and takes
     * foreground control.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mediaPlayer == null) return;

        noVideoTrack = false;
        registerPlaybackCallback();
        resumeFromPrefs();
        MovieBoxApplication.getInstance().setPlayerMode(0);
    }

    /**
     * With background playback on, switching to audio-only makes releasePlayback hand the item to
     * the background instead of stopping it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!isFinishing()
                && PrefUtils.getBoolean(appContext, "MovieBox", "PlayingBackground", true)) {
            disableVideo();
        }

        releasePlayback();
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    /**
     * A ratio of vertical to horizontal movement above 2 is treated as a volume or brightness
     * swipe, and below 0.5 as a seek swipe. "UpDown" selects brightness (1), volume (2) or split
     * screen (3); "LeftRight" selects drag seek (1) or a step jump on release (2). Touches are
     * also forwarded to VLC as mouse events in video pixels: with a 1080 px wide surface and a
     * 1920 px video, x = 540 maps to 960.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean playlistOpen = playlistView.getVisibility() == View.VISIBLE;
        this.playlistVisible = playlistOpen;
        if (playlistOpen) {
            return false;
        }

        gestureDetector.onTouchEvent(event);
        if (screenDimension == 0) {
            screenDimension = Math.min(videoSurface.getWidth(), videoSurface.getHeight());
        }

        float deltaY = event.getRawY() - touchStartY;
        float deltaX = event.getRawX() - touchStartX;
        // A pure vertical move divides by zero and gives Infinity, counted as vertical; no move at
        // all gives NaN, which fails both direction tests.
        float absRatio = Math.abs(deltaY / deltaX);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Horizontal move in centimetres; 320 px at 320 dpi gives 2.54.
        float swipeDistanceCm = deltaX / metrics.xdpi * 2.54f;

        int[] surfaceLocation = new int[2];
        videoSurface.getLocationOnScreen(surfaceLocation);

        int sourceX = Math.round((event.getRawX() - surfaceLocation[0]) * (float) videoWidth / (float) videoSurface.getWidth());
        int sourceY = Math.round((event.getRawY() - surfaceLocation[1]) * (float) videoHeight / (float) videoSurface.getHeight());

        boolean touchVolume = false;
        boolean touchSeeker = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cancelAutoHide();
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                // Only mode 2 reads the current system volume here, so adjustVolume steps from the
                // real level.
                switch (PrefUtils.getInt(appContext, "MovieBox", "UpDown", 2)) {
                    case 0:
                        leftSwipe = false;
                        break;
                    case 1:
                        leftSwipe = true;
                        break;
                    case 2:
                        leftSwipe = false;
                        volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        break;
                    case 3:
                        // The left half of the screen controls brightness.
                        int[] scrSize2 = BitmapUtils.getScreenSize(appContext);
                        // Split mode sends touches that start in the left half of the screen to
                        // brightness.
                        leftSwipe = event.getRawX() < (((float) scrSize2[0]) / 2f);
                        break;
                }
                switch (PrefUtils.getInt(appContext, "MovieBox", "LeftRight", 2)) {
                    case 1:
                        long mediaTime = mediaPlayer.getTime();
                        if (MediaTypeChecker.isStreamItem(playlist.get(currentIndex))) {
                            long duration = (long) (playlist.get(currentIndex).getDuration() * 1000f);
                            mediaTime = (long) (mediaPlayer.getPosition() * duration);
                        }
                        seekStartTime = mediaTime;
                        seekTargetTime = mediaTime;
                        seekStartX = event.getRawX();
                        break;
                    case 2:
                        touchStartX = event.getRawX();
                        break;
                }
                gestureMode = 0;
                mediaPlayer.getVLCVout().sendMouseEvent(MotionEvent.ACTION_DOWN, 0, sourceX, sourceY);
                break;

            case MotionEvent.ACTION_MOVE:
                mediaPlayer.getVLCVout().sendMouseEvent(MotionEvent.ACTION_MOVE, 0, sourceX, sourceY);
                // A 20 px dead zone in both directions keeps taps from starting a gesture.
                boolean tinyMove = Math.abs(deltaX) < 20.0f && Math.abs(deltaY) < 20.0f;
                if (tinyMove && gestureMode == 0) break;

                if (gestureMode == 0) {
                    if (absRatio > 2.0f) {
                        touchVolume = true;
                    } else if (absRatio < 0.5) {
                        touchSeeker = true;
                    }
                } else {
                    // Once a gesture owns the touch, its kind decides the route regardless of
                    // later direction.
                    touchVolume = gestureMode == 1
                            || gestureMode == 2;
                    touchSeeker = gestureMode == 4
                            || gestureMode == 3;
                }

                if (touchVolume) {
                    switch (PrefUtils.getInt(appContext, "MovieBox", "UpDown", 2)) {
                        case 1:
                            if (absRatio > 2.0f || gestureMode == 2) {
                                if (leftSwipe && adjustBrightness(deltaY)) {
                                    touchStartY = event.getRawY();
                                    touchStartX = event.getRawX();
                                }
                            }
                            break;
                        case 2:
                            if (absRatio > 2.0f || gestureMode == 1) {
                                if (!leftSwipe && adjustVolume(deltaY)) {
                                    touchStartY = event.getRawY();
                                    touchStartX = event.getRawX();
                                }
                            }
                            break;
                        case 3:
                            if (absRatio > 2.0f
                                    || gestureMode == 2
                                    || gestureMode == 1) {
                                if (leftSwipe) {
                                    if (adjustBrightness(deltaY)) {
                                        touchStartY = event.getRawY();
                                        touchStartX = event.getRawX();
                                    }
                                } else {
                                    if (adjustVolume(deltaY)) {
                                        touchStartY = event.getRawY();
                                        touchStartX = event.getRawX();
                                    }
                                }
                            }
                            break;
                    }
                }
                if (touchSeeker) {
                    switch (PrefUtils.getInt(appContext, "MovieBox", "LeftRight", 2)) {
                        case 1:
                            seekByGesture(deltaX, true, true);
                            seekStartX = event.getRawX();
                            break;
                        case 2:
                            seekByGesture(swipeDistanceCm, true, false);
                            break;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                IVLCVout vout = mediaPlayer.getVLCVout();
                if (controlBar.getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    scheduleAutoHide();
                }
                vout.sendMouseEvent(MotionEvent.ACTION_UP, 0, sourceX, sourceY);
                // On release a drag seek applies its final step and hides the banner after 2
                // seconds; a step seek performs its single jump.
                if (gestureMode == 3) {
                    seekByGesture(deltaX, false, true);
                    uiHandler.removeMessages(11);
                    uiHandler.sendEmptyMessageDelayed(11, 2000L);
                    seekStartTime = 0L;
                    seekStartX = 0.0f;
                } else if (gestureMode == 4) {
                    seekByGesture(swipeDistanceCm, false, false);
                }
                gestureMode = 0;
                break;
        }
        // Reports the touch as handled only while a gesture owns it; after ACTION_UP it is always
        // false.
        return gestureMode != 0;
    }

    /**
     * Losing focus with background playback on hands the item to PlaybackTracker unless a
     * finished-player resume is pending. Gaining focus restores the index (0 if out of range),
     * takes foreground control, re-registers and refreshes the list and track info.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            if (PrefUtils.getBoolean(appContext, "MovieBox", "PlayingBackground", true)) {
                if (!pendingResume) {
                    PlaybackTracker.getInstance().startBackground(currentIndex);
                    MovieBoxApplication.getInstance().setPlayerMode(1);
                    detachPlaybackService();
                }
            } else {
                MovieBoxApplication.getInstance().setPlayerMode(-1);
            }
        } else {
            if (currentIndex == -1) {
                int stored = PrefUtils.getInt(appContext, "MovieBox", "current_idx", -1);
                if (stored != -1) {
                    currentIndex = stored;
                }
            }

            if (playlist == null || playlist.isEmpty()) return;
            if (currentIndex < 0 || currentIndex >= playlist.size()) {
                currentIndex = 0;
            }

            noVideoTrack = false;
            MovieBoxApplication.getInstance().setPlayerMode(0);
            registerPlaybackCallback();
            postListRefresh();
            updateTrackInfo(currentIndex);
        }
    }

    /**
     * Attaches VLC's video and subtitle output once per new Surface, then posts message 5 so video
     * attach proceeds when the tracker is also ready.
     */
    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
        if (mediaPlayer == null) return;

        Surface current = holder.getSurface();
        if (surface == current) return;

        surface = current;
        IVLCVout vout = mediaPlayer.getVLCVout();
        vout.setVideoSurface(surface, surfaceHolder);
        vout.setSubtitlesView(subtitleSurface);
        vout.addCallback(this);
        vout.attachViews(this);

        surfaceReady = true;
        uiHandler.sendEmptyMessage(5);
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        if (mediaPlayer == null) return;
        surfaceHolder = holder;
    }

    /**
     * Detaches output and clears surfaceReady, so the next attach waits for a new surfaceChanged.
     */
    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        if (mediaPlayer == null) return;

        surface = null;
        IVLCVout vout = mediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        surfaceReady = false;
    }

    /**
     * Rows are highlighted by content equality, so every entry matching the current item is
     * marked, and the spinner shows while playing and the icon while paused.
     */
    private class PlaylistAdapter extends BaseAdapter {
        private final LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return playlist.size();
        }

        @Override
        public Object getItem(int position) {
            return playlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentItemData data = null;
            if (playlist != null
                    && position >= 0
                    && position < playlist.size()) {
                data = playlist.get(position);
            }

            PlaylistViewHolder holder;
            View itemView = convertView;

            if (convertView == null) {
                holder = new PlaylistViewHolder();
                itemView = inflater.inflate(R.layout.play_list_26, parent, false);
                holder.indexText = itemView.findViewById(R.id.bi_nu);
                holder.playingOverlay = itemView.findViewById(R.id.in_playing_surface);
                holder.titleText = itemView.findViewById(R.id.tx_title);
                holder.durationText = itemView.findViewById(R.id.tx_duration);
                holder.playingProgress = itemView.findViewById(R.id.playing_progress);
                holder.playingIcon = itemView.findViewById(R.id.ic_now_play);
                itemView.setTag(holder);
            } else {
                holder = (PlaylistViewHolder) convertView.getTag();
            }

            // A row without a holder or outside the list is returned without binding.
            if (holder == null) return itemView;
            if (data == null) return itemView;

            holder.indexText.setText(String.valueOf(position + 1));
            if (currentIndex >= 0 && isSameContent(data, playlist.get(currentIndex))) {
                holder.playingOverlay.setVisibility(View.VISIBLE);
                if (mediaPlayer.isPlaying()) {
                    holder.playingProgress.setVisibility(View.VISIBLE);
                    holder.playingIcon.setVisibility(View.GONE);
                } else {
                    holder.playingProgress.setVisibility(View.GONE);
                    holder.playingIcon.setVisibility(View.VISIBLE);
                }
                holder.indexText.setTextColor(ContextCompat.getColor(appContext, R.color.text_secondary_color));
                holder.titleText.setTextColor(ContextCompat.getColor(appContext, R.color.text_secondary_color));
                holder.durationText.setTextColor(ContextCompat.getColor(appContext, R.color.text_secondary_color));
            } else {
                holder.playingOverlay.setVisibility(View.GONE);
                holder.indexText.setTextColor(ContextCompat.getColor(appContext, R.color.text_primary_color));
                holder.titleText.setTextColor(ContextCompat.getColor(appContext, R.color.text_primary_color));
                holder.durationText.setTextColor(ContextCompat.getColor(appContext, R.color.text_primary_color));
            }

            holder.titleText.setText(data.getTitle());
            // The stored duration in seconds is truncated to whole seconds for display.
            holder.durationText.setText(AppUtils.formatTime(appContext, (long) data.getDuration()));
            return itemView;
        }
    }

    /**
     * Holds the activity weakly so a finished activity is skipped. It shows the empty hint, fills
     * the library collection with one placeholder per playlist item plus the prefetched
     * neighbours, then hides the hint and plays currentIndex.
     */
    private static class LoadPlaylistTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<MoviePlayerActivity> activityRef;

        LoadPlaylistTask(MoviePlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            MoviePlayerActivity activity = activityRef.get();
            if (activity == null) return null;
            activity.mediaList.getCollection().clear();
            for (int i = 0; i < activity.playlist.size(); i++) {
                activity.mediaList.getCollection().add(new MediaWrapper(Uri.parse("")));
            }
            activity.prefetchMedia(activity.currentIndex);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MoviePlayerActivity activity = activityRef.get();
            if (activity != null) {
                activity.hideEmptyHint();
                activity.playIndex(activity.currentIndex, 0);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            if (activityRef.get() != null) {
                activityRef.get().hideEmptyHint();
            }
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            MoviePlayerActivity activity = activityRef.get();
            if (activity != null) {
                activity.showEmptyHint();
            }
        }
    }

    /**
     * Audio-only mode only publishes the current item on Playing. Background mode (player mode 1)
     * ignores all events. Otherwise Playing refreshes UI and resume state, EndReached saves 0 and
     * marks the item finished, and the following Stopped advances playback.
     */
    public class PlayerEventListener implements MediaPlayer.EventListener {
        PlayerEventListener(MoviePlayerActivity activity) {
            new WeakReference<>(activity);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            if (noVideoTrack) {
                boolean isVideoSelected = event.type == MediaPlayer.Event.Playing
                        && currentIndex >= 0
                        && playlist != null
                        && playlist.size() > currentIndex;
                if (isVideoSelected) {
                    MovieBoxApplication.getInstance().setCurrentContent(playlist.get(currentIndex));
                    String source = MovieBoxApplication.getInstance().getPlayFrom();
                    if (source.contains("FromPlayList")) {
                        updatePlayFromIndex(currentIndex);
                    }
                    sendBroadcast(new Intent("com.lornelio.moviebox.select.content"));
                }
                return;
            }

            if (MovieBoxApplication.getInstance().getPlayerMode() == 1) {
                return;
            }

            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    postListRefresh();
                    updateSeekBarMax();
                    onTrackStarted();
                    updateTrackInfo(currentIndex);
                    if (playlist != null && playlist.size() > currentIndex) {
                        MovieBoxApplication.getInstance().setCurrentContent(playlist.get(currentIndex));
                        String source = MovieBoxApplication.getInstance().getPlayFrom();
                        if (source.contains("FromPlayList")) {
                            updatePlayFromIndex(currentIndex);
                        }
                        sendBroadcast(new Intent("com.lornelio.moviebox.select.content"));
                    }
                    MovieBoxApplication.getInstance().setPlayState(0);
                    uiHandler.removeMessages(2);
                    uiHandler.sendEmptyMessage(2);
                    // Repeat mode 1 reached the end of the list, so the item that just started is
                    // paused at once.
                    if (finishOnEnd) {
                        togglePlayPause();
                        finishOnEnd = false;
                    }
                    break;
                case MediaPlayer.Event.Paused:
                    postListRefresh();
                    updateTrackInfo(currentIndex);
                    MovieBoxApplication.getInstance().setPlayState(1);
                    break;
                case MediaPlayer.Event.Stopped:
                    MovieBoxApplication.getInstance().setPlayState(1);
                    // A new playlist from restoreFromIntent triggers one more library load on the
                    // next stop; only otherwise does a stop after EndReached advance.
                    if (sourceType == 0) {
                        AppUtils.execute(new LoadPlaylistTask(MoviePlayerActivity.this), new Void[0]);
                        sourceType = -1;
                    } else if (pendingPlay) {
                        onTrackFinished();
                        pendingPlay = false;
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    pendingPlay = true;
                    saveProgress(currentIndex, 0, 0);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    updateProgressUi(true);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    markReady();
                    break;
            }
        }
    }

    /**
     * Polls the music volume once a second off the UI thread and posts message 28673 on a change
     * so the bar updates; interrupting it during sleep returns from run.
     */
    private class VolumeWatcherThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (true) {
                if (Thread.currentThread().isInterrupted()) break;
                try {
                    Thread.sleep(1000L);
                    int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (volumeLevel != current) {
                        uiHandler.sendEmptyMessageDelayed(28673, 10L);
                        volumeLevel = current;
                    }
                } catch (InterruptedException ignore) {
                    return;
                }
            }
        }
    }

    /**
     * Supplies the OnGestureListener the GestureDetector constructor takes; every callback
     * declines, so only the double-tap listener acts.
     */
    public static class NoOpGestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(@NonNull MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(@NonNull MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(@NonNull MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(@NonNull MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }
}
