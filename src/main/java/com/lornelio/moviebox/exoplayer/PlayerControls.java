/*
 * Turns swipes on the player view into seeks, brightness steps and volume steps, on top of the
 * double-tap seeking of its parent class. onTouchEvent feeds every event to a GestureDetector
 * whose SwipeListener classifies the swipe on its first scroll and stores the kind in the gesture
 * field. While a swipe is classified, the parent view gets a cancel instead of the real event.
 * Brightness, volume and seek swipes act only after setBrightnessControl and the matching enable
 * setters have been called.
 */
package com.lornelio.moviebox.exoplayer;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.exoplayer.dtpv.DoubleTapPlayerView;

/**
 * The player view of MediaPlayerActivity. Vertical swipes set the brightness (left half) and the
 * volume (right half), horizontal swipes seek, each as the gesture settings enable it. Levels and
 * seek offsets show in the view's message slot, with an icon, and hide by themselves.
 */
public class PlayerControls extends DoubleTapPlayerView {

    /**
     * Gesture states: NONE until the first scroll of a touch, and IGNORED for a swipe whose kind
     * is disabled, which still swallows the touch so no tap fires.
     */
    private static final int GESTURE_NONE = 0;
    private static final int GESTURE_IGNORED = 1;
    private static final int GESTURE_SEEK = 2;
    private static final int GESTURE_BRIGHTNESS = 3;
    private static final int GESTURE_VOLUME = 4;
    /**
     * A swipe across the whole width seeks this far.
     */
    private static final long SWIPE_SEEK_RANGE_MS = 120000L;
    /**
     * How long a message stays before hideRunnable clears it.
     */
    private static final long MESSAGE_MS = 1200L;

    /**
     * Position where a run of key seeks began, -1 when none runs. The run ends when the message
     * hides.
     */
    public long seekBasePosition = -1L;
    /**
     * Kept in one field so that removeCallbacks finds the same Runnable that was posted earlier; a
     * new lambda for each post could never be removed.
     */
    public final Runnable hideRunnable = this::hideMessage;

    private final AudioManager audioManager;
    private final TextView messageView;
    private final GestureDetector swipeDetector;
    private BrightnessController brightnessControl;
    private boolean brightnessEnabled;
    private boolean volumeEnabled;
    private boolean seekEnabled;
    private int gesture = GESTURE_NONE;
    /**
     * Scroll distance not yet turned into brightness or volume steps; it keeps its sign between
     * scroll events.
     */
    private float gestureDistance;
    /**
     * Player position when the seek swipe began; each scroll seeks from here, so offsets do not
     * add up across scroll events.
     */
    private long gestureStartPosition;
    /**
     * Whether the volume was already at its highest step when the swipe began; passed as canBoost
     * so only such a swipe may add loudness.
     */
    private boolean gestureStartedAtMaxVolume;

    public PlayerControls(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // findViewById gives null when the layout lacks this id, so every use of messageView
        // checks for null.
        messageView = findViewById(R.id.exo_error_message);
        swipeDetector = new GestureDetector(context, new SwipeListener());
    }

    public void setBrightnessControl(BrightnessController brightnessControl) {
        this.brightnessControl = brightnessControl;
    }

    public void setEnableControlBrightness(boolean enabled) {
        brightnessEnabled = enabled;
    }

    public void setEnableControlVolume(boolean enabled) {
        volumeEnabled = enabled;
    }

    public void setSeekEnabled(boolean enabled) {
        seekEnabled = enabled;
    }

    // The icon beside the message: a brightness level, automatic brightness, the volume, or none.
    public void showLevel() {
        setMessageIcon(R.drawable.player_gesture_brightness);
    }

    public void showAuto() {
        setMessageIcon(R.drawable.player_gesture_brightness_auto);
    }

    /**
     * Package-private; DisplayUtil.handleVolumeKey calls it.
     */
    void showVolume() {
        setMessageIcon(R.drawable.player_gesture_volume);
    }

    public void showSeekOverlay() {
        setMessageIcon(0);
        setHighlight(false);
    }

    /**
     * Red while handleVolumeKey reports added loudness, white otherwise.
     */
    public void setHighlight(boolean highlight) {
        if (messageView != null)
            messageView.setTextColor(highlight ? Color.RED : Color.WHITE);
    }

    /**
     * Scales only the video surface, so the controls keep their size.
     */
    public void setScale(float scale) {
        View surface = getVideoSurfaceView();
        if (surface != null) {
            surface.setScaleX(scale);
            surface.setScaleY(scale);
        }
    }

    /**
     * A message set here hides after MESSAGE_MS unless another one replaces it.
     */
    @Override
    public void setCustomErrorMessage(CharSequence message) {
        super.setCustomErrorMessage(message);
        // The pending hide is removed before a new one is posted, so each message gets a full
        // MESSAGE_MS. A null message, as from hideMessage, posts nothing, which keeps hiding from
        // repeating itself.
        removeCallbacks(hideRunnable);
        if (message != null)
            postDelayed(hideRunnable, MESSAGE_MS);
    }

    private void hideMessage() {
        setCustomErrorMessage(null);
        seekBasePosition = -1L;
    }

    private void setMessageIcon(int icon) {
        if (messageView != null)
            messageView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, including the down, so onDown resets the gesture at
        // the start of each touch.
        swipeDetector.onTouchEvent(event);
        if (gesture == GESTURE_NONE)
            return super.onTouchEvent(event);
        // A swipe is no tap: the taps seen so far are cancelled.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        // Resetting on up or cancel hands the next touch back to the parent view.
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            gesture = GESTURE_NONE;
        return true;
    }

    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch starts unclassified with no leftover distance.
            gesture = GESTURE_NONE;
            gestureDistance = 0;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Player player = getPlayer();
            // Without a start event or a player nothing can be measured or changed.
            if (e1 == null || player == null)
                return false;
            if (gesture == GESTURE_NONE) {
                // The first move decides the swipe's direction and, for a vertical one, its half.
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    gesture = seekEnabled ? GESTURE_SEEK : GESTURE_IGNORED;
                    gestureStartPosition = player.getCurrentPosition();
                } else if (e1.getX() < getWidth() / 2f) {
                    // The half is chosen by where the swipe started, not where it is now.
                    gesture = brightnessEnabled && brightnessControl != null ? GESTURE_BRIGHTNESS : GESTURE_IGNORED;
                } else {
                    gesture = volumeEnabled ? GESTURE_VOLUME : GESTURE_IGNORED;
                    gestureStartedAtMaxVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                            >= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                }
            }
            if (gesture == GESTURE_SEEK) {
                // The offset is the share of the width swiped: on a 1080 px view, 270 px right is
                // 0.25 × 120000 = 30000 ms, so a swipe starting at 60000 seeks to 90000.
                long position = gestureStartPosition
                        + (long) ((e2.getX() - e1.getX()) / getWidth() * SWIPE_SEEK_RANGE_MS);
                long duration = player.getDuration();
                // With C.TIME_UNSET the duration is unknown and only the lower bound of 0 applies.
                if (duration != C.TIME_UNSET && position > duration)
                    position = duration;
                position = Math.max(position, 0);
                player.seekTo(position);
                showSeekOverlay();
                // Shows the offset and the new position, e.g. "+0:30" above "1:30".
                setCustomErrorMessage(DisplayUtil.formatSeekDelta(position - gestureStartPosition)
                        + "\n" + DisplayUtil.formatTimestamp(position));
            } else if (gesture == GESTURE_BRIGHTNESS || gesture == GESTURE_VOLUME) {
                // One step for each thirtieth of the height swiped; distanceY is positive upwards.
                float step = getHeight() / 30f;
                gestureDistance += distanceY;
                // With a 900 px height a step is 30, so 75 px up gives two up steps and leaves 15
                // for the next scroll. The step > 0 test stops an endless loop when the height is
                // 0.
                while (step > 0 && Math.abs(gestureDistance) >= step) {
                    boolean up = gestureDistance > 0;
                    // Subtracting toward zero keeps the remainder's sign, so a reversed swipe
                    // first cancels the leftover.
                    gestureDistance -= up ? step : -step;
                    // brightnessControl is not null here, since GESTURE_BRIGHTNESS is chosen only
                    // when it is set.
                    if (gesture == GESTURE_BRIGHTNESS)
                        brightnessControl.stepBrightness(PlayerControls.this, up, true);
                    else
                        DisplayUtil.handleVolumeKey(getContext(), audioManager, PlayerControls.this, up,
                                gestureStartedAtMaxVolume, true);
                }
            }
            return true;
        }
    }
}
