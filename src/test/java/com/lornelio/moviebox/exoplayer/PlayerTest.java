/*
 * Robolectric tests that open the player the way the user does and check what ExoPlayer then
 * holds. setUp starts a stub server and empties the app-wide store, and each test saves clip
 * copies through download(). A test then reaches the player screen by a row click or by a start
 * intent, and startedPlayer() builds the screen from the intent the app started last. Tests move
 * playback on with play() and until(), which run the main looper in simulated time and sleep in
 * real time so the player's own thread can keep up. Assertions read the one player that
 * PlayerProvider hands out, and tearDown destroys whatever screen startedPlayer recorded.
 */
package com.lornelio.moviebox.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.lornelio.moviebox.AppHost;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.activity.album.PlaylistDetailActivity;
import com.lornelio.moviebox.activity.setting.SettingGestureLeftRightActivity;
import com.lornelio.moviebox.activity.setting.SettingGestureUpDownActivity;
import com.lornelio.moviebox.customize.wheelwidget.WheelView;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.PlaylistData;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.database.PlaylistStore;
import app.dialog.TimerPopup;
import app.media.ContentSelection;
import app.media.PrefsHelper;
import app.media.StorageHelper;
import app.player.PlayerProvider;
import stubserver.StubServer;

/**
 * The player's jobs, each from where the user starts it, on a real 30 s clip (video only, a key
 * frame each second) in the app's download folder: ExoPlayer loads it here and plays it on the
 * clock, with no decoder, so the items, their order, the position and the play state are the
 * player's own.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Started fresh in each setUp and stopped in tearDown, so no test sees another's server.
     */
    private StubServer server;
    /**
     * Set only by startedPlayer; tests drive its lifecycle directly (pause, stop, newIntent), and
     * tearDown relies on it to close the screen.
     */
    private ActivityController<MediaPlayerActivity> playerScreen;

    @Before
    public void setUp() throws Exception {
        server = StubServer.startForApp();
        AppHost.serveBoundServices();
        // The store is a process-wide singleton: rows of earlier tests are dropped.
        PlaylistStore.getInstance(RuntimeEnvironment.getApplication()).clearContents();
        // Playlists are emptied too, so getPlaylistByHid("p1") finds only the playlist saved by
        // the running test.
        PlaylistStore.getInstance(RuntimeEnvironment.getApplication()).clearPlaylists();
    }

    @After
    public void tearDown() {
        // Stays null when a test never opened a player or failed before startedPlayer ran, and
        // there is then nothing to destroy.
        if (playerScreen != null)
            playerScreen.pause().stop().destroy();
        server.stop();
    }

    /** Brings up the player screen the app started last, as the system would. */
    MediaPlayerActivity startedPlayer() {
        // Robolectric records started activities without launching them; this pops the most recent
        // one, and a test that started nothing fails here with a null intent.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Guards against building the wrong screen, for example MainActivity started by a Back
        // press.
        assertEquals(MediaPlayerActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen is playing-ready on return; the
        // controller is kept for tearDown and for later lifecycle steps.
        playerScreen = Robolectric.buildActivity(MediaPlayerActivity.class, next).setup();
        return playerScreen.get();
    }

    /** The clip saved under the given name in the download folder and stored as a finished download. */
    static ContentItemData download(String hid, String name) throws Exception {
        StorageHelper storage = StorageHelper.getInstance(RuntimeEnvironment.getApplication());
        File file = new File(storage.getDownloadFilePath(name));
        // The download folder may not exist yet in a fresh test filesystem, and the copy would
        // fail without it.
        file.getParentFile().mkdirs();
        try (InputStream in = PlayerTest.class.getResourceAsStream("/clip.mp4")) {
            // REPLACE_EXISTING lets a later test reuse a name such as one.mp4 without Files.copy
            // throwing because the file already exists.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        ContentItemData item = new ContentItemData();
        item.setTitle(hid);
        item.setSummary(name);
        ArrayList<String> tags = new ArrayList<>();
        // The first tag holds the file's path; the content-tab test compares the player's URI with
        // Uri.fromFile of exactly this path.
        tags.add(file.getPath());
        item.setTags(tags);
        item.setScore(30000);
        // The MIME type string is kept in the author field.
        item.setAuthor("video/mp4");
        // Stored with an empty second argument; the resume test reads the row back with
        // queryContents("", 1).
        PlaylistStore.getInstance(RuntimeEnvironment.getApplication()).insertContent(item, "");
        return item;
    }

    /** Waits, in small steps of both clocks, until the player's thread has brought the state about. */
    static void until(BooleanSupplier state) throws InterruptedException {
        // At most 200 rounds, each idling 10 ms of looper time and sleeping 5 ms, so a state that
        // never arrives gives up after 2 s of simulated time.
        for (int step = 0; step < 200 && !state.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // The final check makes a timeout fail the test rather than fall through silently.
        assertTrue(state.getAsBoolean());
    }

    /** Lays the list out and clicks the row at the given position, as a user's tap does. */
    static void clickRow(RecyclerView list, int position) {
        // An unlaid-out RecyclerView has no view holders, so without an exact 1080×1920 measure
        // and layout, findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs what the click posted, such as the activity start, before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and the player's thread for the given simulated time. */
    static void play(long millis) throws InterruptedException {
        // Steps of 250 ms: play(1000) is 4 steps and play(30000) is 120; a length that isn't a
        // multiple of 250 rounds up, so play(100) still runs one full step.
        for (long done = 0; done < millis; done += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The real sleep gives ExoPlayer's playback thread time to act on each step of the
            // simulated clock.
            Thread.sleep(10);
        }
    }

    @Test
    public void aDownloadedVideoPlaysFromTheContentTab() throws Exception {
        // Saved before MainActivity is built, so the content tab lists this item in row 0.
        ContentItemData item = download("h1", "clip.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.run(500);
        // The list inside the view of the fragment tagged "f0".
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("f0").getView()
                .findViewById(R.id.recycler_view);
        clickRow(list, 0);

        MediaPlayerActivity screen = startedPlayer();
        play(1500);
        ExoPlayer player = PlayerProvider.getPlayer();
        assertEquals(1, player.getMediaItemCount());
        // The URI must be the file URI of the path stored in the item's first tag.
        assertEquals(Uri.fromFile(new File(item.getTags().get(0))), player.getCurrentMediaItem().localConfiguration.uri);
        // The screen's view shows the same player instance that PlayerProvider hands out, not a
        // second one.
        assertSame(player, screen.playerView.getPlayer());
        until(player::isPlaying);
        // After play(1500), at least 1000 ms of position shows playback advancing with the
        // simulated clock.
        assertTrue(player.getCurrentPosition() >= 1000);
        // The title shows the item's summary (the file name), not its title.
        assertEquals("clip.mp4", ((TextView) screen.findViewById(R.id.player_title)).getText().toString());
    }

    @Test
    public void aPlaylistPlaysInItsOrder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        download("h1", "one.mp4");
        download("h2", "two.mp4");
        download("h3", "three.mp4");
        PlaylistData playlist = new PlaylistData();
        playlist.setTitle("p1");
        playlist.setCoverUrl("Trip");
        // The order h2, h3, h1 differs from the insertion order h1, h2, h3, so the checks below
        // prove that the playlist's order is used.
        playlist.setVideoIds(new ArrayList<>(Arrays.asList("h2", "h3", "h1")));
        playlist.setTagIds(new ArrayList<>(Arrays.asList("two.mp4", "three.mp4", "one.mp4")));
        PlaylistStore.getInstance(app).savePlaylist(playlist);
        Intent open = new Intent(app, PlaylistDetailActivity.class)
                .putExtra("PlaylistInfo", PlaylistStore.getInstance(app).getPlaylistByHid("p1"));
        PlaylistDetailActivity detail = Robolectric.buildActivity(PlaylistDetailActivity.class, open).setup().get();
        RecyclerView rows = ((DragListView) detail.findViewById(R.id.drag_list)).getRecyclerView();
        clickRow(rows, 0);

        MediaPlayerActivity screen = startedPlayer();
        ExoPlayer player = PlayerProvider.getPlayer();
        assertEquals(3, player.getMediaItemCount());
        String[] order = {"two.mp4", "three.mp4", "one.mp4"};
        for (int i = 0; i < order.length; i++)
            assertTrue(player.getMediaItemAt(i).localConfiguration.uri.getPath().endsWith(order[i]));
        // About 1 s into the first item, playback is still on index 0.
        play(1000);
        assertEquals(0, player.getCurrentMediaItemIndex());
        // A further 30 s brings the position to about 31 s, past the 30 s clip, so the player has
        // moved on to index 1, three.mp4.
        play(30000);
        assertEquals(1, player.getCurrentMediaItemIndex());
        until(player::isPlaying);
        assertEquals("three.mp4", ((TextView) screen.findViewById(R.id.player_title)).getText().toString());
    }

    /** What the content tab hands the player for the given downloads. */
    static Intent playIntent(int index, ContentItemData... items) {
        // The item list travels through the ContentSelection singleton, and the intent carries
        // only the start index and the source tag.
        ContentSelection.getInstance().setContents(new ArrayList<>(Arrays.asList(items)));
        return new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class)
                .putExtra("PlayIdx", index).putExtra("PlayFrom", "FromContent");
    }

    /** Opens the player on the given downloads as the content tab does. */
    MediaPlayerActivity openPlayer(int index, ContentItemData... items) {
        // Starting from the application context rather than an activity requires
        // FLAG_ACTIVITY_NEW_TASK on the platform.
        RuntimeEnvironment.getApplication().startActivity(playIntent(index, items).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return startedPlayer();
    }

    @Test
    public void theControllerPausesSeeksAndSkips() throws Exception {
        MediaPlayerActivity screen = openPlayer(0, download("h1", "one.mp4"), download("h2", "two.mp4"));
        ExoPlayer player = PlayerProvider.getPlayer();
        play(1000);
        screen.playerView.showController();
        // Idling lets the controller finish showing before its buttons are clicked.
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.exo_play_pause).performClick();
        play(500);
        assertFalse(player.getPlayWhenReady());
        // The same button toggles, so a second click resumes playback.
        screen.findViewById(R.id.exo_play_pause).performClick();
        until(player::isPlaying);

        // A drag of the time bar's knob to its middle seeks there; playback goes on after it.
        CustomDefaultTimeBar bar = screen.findViewById(R.id.exo_progress);
        // Half the bar's height keeps every touch inside the bar vertically.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Pressing at the knob's current right edge grabs the knob; while it is held, the check
        // below expects playback to stop.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.scrubberRect.right, y, 0));
        play(250);
        assertFalse(player.isPlaying());
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        until(player::isPlaying);
        // The middle of the 30 s clip is 15000 ms, and 1000 ms of slack allows for the knob's size
        // and the time played since.
        assertEquals(15000, player.getCurrentPosition(), 1000);

        screen.findViewById(R.id.exo_next).performClick();
        play(500);
        assertEquals(1, player.getCurrentMediaItemIndex());
        assertEquals("two.mp4", ((TextView) screen.findViewById(R.id.player_title)).getText().toString());
        screen.findViewById(R.id.exo_prev).performClick();
        play(500);
        // Previous returns to index 0 rather than restarting two.mp4, since two.mp4 had played
        // only about 500 ms.
        assertEquals(0, player.getCurrentMediaItemIndex());
    }

    /** Picks a row of one of the gesture settings' choice screens, as the user does. */
    static void choose(Class<? extends Activity> settingScreen, int row) {
        // Each choice screen is built fresh and one row is clicked; the player must pick the
        // choice up when it opens or resumes.
        clickRow(Robolectric.buildActivity(settingScreen).setup().get().findViewById(R.id.recyclerView), row);
    }

    /** A finger drawn across the view in ten moves. */
    static void swipe(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Each move goes a tenth of the way; for x0 = 270 and x1 = 405, each step adds 13.5 px,
        // and the events are 10 ms apart.
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        // The finger lifts at t + 110, 10 ms after the last move, exactly on the end point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void gesturesFollowTheGestureSettings() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A known start volume of 3 lets the later checks tell whether a swipe changed it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Robolectric.buildActivity(MainActivity.class).setup();  // the settings open over it
        choose(SettingGestureUpDownActivity.class, 1);      // brightness only
        choose(SettingGestureLeftRightActivity.class, 1);   // swipe to seek
        MediaPlayerActivity screen = openPlayer(0, download("h1", "one.mp4"));
        ExoPlayer player = PlayerProvider.getPlayer();
        until(player::isPlaying);
        PlayerControls view = screen.playerView;
        float w = view.getWidth(), h = view.getHeight();

        // An upward drag on the left quarter raises the window brightness above 0.1.
        swipe(view, w / 4, h * 3 / 4, w / 4, h / 4);
        assertTrue(screen.getWindow().getAttributes().screenBrightness > 0.1f);
        swipe(view, w * 3 / 4, h * 3 / 4, w * 3 / 4, h / 4);
        // With brightness only chosen, the same upward drag on the right side leaves the volume at
        // 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        long before = player.getCurrentPosition();
        // A rightward drag of w/8 moves the position forward.
        swipe(view, w / 4, h / 2, w * 3 / 8, h / 2);         // an eighth of the width: 15 s
        assertEquals(before + 15000, player.getCurrentPosition(), 500);

        // The screen is paused while the choice screens run and resumed after, as when the user
        // comes back from settings.
        playerScreen.pause();
        choose(SettingGestureUpDownActivity.class, 2);      // volume only
        choose(SettingGestureLeftRightActivity.class, 2);   // double tap to skip
        playerScreen.resume();
        float brightness = screen.getWindow().getAttributes().screenBrightness;
        swipe(view, w / 4, h / 4, w / 4, h * 3 / 4);
        // A zero delta: with volume only chosen, a downward drag on the left must not touch
        // brightness at all.
        assertEquals(brightness, screen.getWindow().getAttributes().screenBrightness, 0f);
        swipe(view, w * 3 / 4, h * 3 / 4, w * 3 / 4, h / 4);
        // The right-side upward drag now raises the volume above the earlier 3.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 3);
        before = player.getCurrentPosition();
        swipe(view, w * 3 / 8, h / 2, w / 4, h / 2);
        // With double tap chosen, a leftward drag of w/8 no longer seeks; 500 ms covers the time
        // played during the swipe.
        assertEquals(before, player.getCurrentPosition(), 500);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN})
            view.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, action, w * 3 / 4, h / 2, 0));
        // The double tap on the right skips 10 s forward.
        assertEquals(before + 10000, player.getCurrentPosition(), 500);
    }

    @Test
    public void theSleepTimerPausesPlaybackWhenItsTimeIsUp() throws Exception {
        MediaPlayerActivity screen = openPlayer(0, download("h1", "one.mp4"));
        ExoPlayer player = PlayerProvider.getPlayer();
        until(player::isPlaying);
        screen.playerView.showController();
        screen.findViewById(R.id.exo_settings).performClick();
        // The settings button opened a popup whose content view is the options list.
        RecyclerView options = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        clickRow(options, 1);                                   // repeat all: the clip plays on
        clickRow(options, 3);                                   // the sleep timer
        PopupWindow timer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(timer instanceof TimerPopup);
        ((WheelView) timer.getContentView().findViewById(R.id.picker_min)).setCurrentItem(1);
        timer.getContentView().findViewById(R.id.tv_right).performClick();
        assertFalse(timer.isShowing());

        // Repeat all keeps the 30 s clip looping, so it is still playing at 50 s; without it,
        // playback would end at the clip's end and this check would fail.
        play(50000);
        assertTrue(player.isPlaying());
        TextView countdown = screen.findViewById(R.id.player_countdown);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        play(11000);
        assertFalse(player.getPlayWhenReady());
        // Once the timer fires, playback is paused and the countdown is hidden again.
        assertEquals(View.GONE, countdown.getVisibility());
    }

    @Test
    public void playbackGoesOnInItsServiceWhenTheScreenLeaves() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        openPlayer(0, download("h1", "one.mp4"));
        ExoPlayer player = PlayerProvider.getPlayer();
        until(player::isPlaying);
        playerScreen.pause().stop();                            // home: the screen leaves
        Intent started;
        // Started services queue up in order; this pops them until the PlaybackService intent
        // appears and throws a null error if none was started.
        do {
            started = shadowOf((Application) app).getNextStartedService();
        } while (!PlaybackService.class.getName().equals(started.getComponent().getClassName()));
        // The service is built by hand from the intent the screen started, then given one start
        // command (flags 0, start id 1).
        PlaybackService service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1).get();
        play(1000);
        assertTrue(player.isPlaying());

        // The service is in the foreground with the playback notification of the item playing.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        // The notification's title is the playing item's name.
        assertEquals("one.mp4", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Its media session shows the player's state, and a command that reaches the session (a
        // headset's or the lock screen's pause) pauses the player.
        Field field = PlaybackService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        // The private mediaSession field is read by reflection, since the test needs the session's
        // own controller and token.
        MediaSessionCompat session = (MediaSessionCompat) field.get(service);
        // The notification's media-session extra must be the platform token of that same session.
        assertEquals(session.getSessionToken().getToken(), shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());
        field = MediaSessionCompat.class.getDeclaredField("mImpl");
        field.setAccessible(true);
        Object impl = field.get(session);
        ((MediaSessionCompat.Callback) impl.getClass().getMethod("getCallback").invoke(impl)).onPause();
        play(250);
        assertFalse(player.getPlayWhenReady());
        // The session's reported state follows the player into paused.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getController().getPlaybackState().getState());
    }

    @Test
    public void anOpenPlayerTakesTheItemChosenNext() throws Exception {
        ContentItemData one = download("h1", "one.mp4"), two = download("h2", "two.mp4");
        MediaPlayerActivity screen = openPlayer(0, one, two);
        ExoPlayer player = PlayerProvider.getPlayer();
        play(1000);
        // Back brings the main screen up; the player plays on behind it.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        playerScreen.pause().stop();
        // After stop, the player is still playing behind the main screen.
        assertTrue(player.isPlaying());
        // The content tab's next choice reaches the single-task screen as a new intent.
        playerScreen.newIntent(playIntent(1, one, two)).restart().start().resume();
        play(1000);
        // The same player instance carries on, now on index 1.
        assertSame(player, PlayerProvider.getPlayer());
        assertEquals(1, player.getCurrentMediaItemIndex());
        assertEquals("two.mp4", ((TextView) screen.findViewById(R.id.player_title)).getText().toString());
    }

    @Test
    public void aVideoLeftPartWayStartsThereAgainWhenTheSettingAsks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The memo setting is turned on before the first open, so the left-off position is saved.
        PrefsHelper.setBooleanPref(app, "MovieBox", "FinishTimeMemo", true);
        openPlayer(0, download("h1", "one.mp4"));
        play(10000);
        playerScreen.pause().stop().destroy();
        // The item is read back from the store rather than reused from memory, so whatever was
        // saved with its row is seen.
        openPlayer(0, PlaylistStore.getInstance(app).queryContents("", 1).get(0));
        play(1000);
        // Starts near the ~10 s where it was left, then advances during play(1000); 500 ms of
        // slack allows a landing between 10200 and 11200.
        assertEquals(10700, PlayerProvider.getPlayer().getCurrentPosition(), 500);
    }

    @Test
    public void withBackgroundPlayOffLeavingTheScreenPauses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With background play off, leaving the screen should pause instead of handing playback to
        // the service.
        PrefsHelper.setBooleanPref(app, "MovieBox", "PlayingBackground", false);
        openPlayer(0, download("h1", "one.mp4"));
        ExoPlayer player = PlayerProvider.getPlayer();
        until(player::isPlaying);
        playerScreen.pause().stop();
        assertFalse(player.getPlayWhenReady());
        // Drains every started service, and none may be PlaybackService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            assertNotEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void deletingThePlayingItemMovesOnToTheNext() throws Exception {
        ContentItemData one = download("h1", "one.mp4"), two = download("h2", "two.mp4"), three = download("h3", "three.mp4");
        MediaPlayerActivity screen = openPlayer(1, one, two, three);
        ExoPlayer player = PlayerProvider.getPlayer();
        play(1000);
        // What the content tab sends once it has deleted a file.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lornelio.moviebox.contents.deleted")
                .putParcelableArrayListExtra("PlayData", new ArrayList<>(Arrays.asList(two))));
        play(1000);
        // The list shrinks from 3 to 2, and three.mp4 now sits where two.mp4 was and becomes
        // current.
        assertEquals(2, player.getMediaItemCount());
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("three.mp4"));
        assertEquals("three.mp4", ((TextView) screen.findViewById(R.id.player_title)).getText().toString());
        // Playback carries on with the next item rather than stopping.
        assertTrue(player.isPlaying());
    }

    @Test
    public void aPhoneCallPausesPlaybackUntilItEnds() throws Exception {
        openPlayer(0, download("h1", "one.mp4"));
        ExoPlayer player = PlayerProvider.getPlayer();
        until(player::isPlaying);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        play(250);
        assertFalse(player.getPlayWhenReady());
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        play(250);
        assertTrue(player.getPlayWhenReady());
    }
}
