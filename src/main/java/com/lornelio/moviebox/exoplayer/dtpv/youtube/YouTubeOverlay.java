package com.lornelio.moviebox.exoplayer.dtpv.youtube;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.lornelio.moviebox.exoplayer.DisplayUtil;

/**
 * Seeks the player on a double tap of its DoubleTapPlayerView and shows the jump on the tapped
 * side. Taps that follow while it shows add up; the listener hides it once they stop.
 */
public class YouTubeOverlay extends TextView {

    public interface OverlayListener {
        void onAnimationEnd();

        void onShow();
    }

    /**
     * How long the jump stays shown after the last tap.
     */
    private static final long SHOW_MS = 650L;

    private Player player;
    private OverlayListener listener;
    private boolean enableJump = true;
    // Seconds of one jump forward and back.
    private int sendDelay = 10;
    private int returnDelay = 10;
    private long shownOffsetMs = 0;

    private final Runnable endRunnable = () -> {
        shownOffsetMs = 0;
        if (listener != null)
            listener.onAnimationEnd();
    };

    public YouTubeOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setListener(OverlayListener listener) {
        this.listener = listener;
    }

    public void setEnableJump(boolean enableJump) {
        this.enableJump = enableJump;
    }

    public boolean isJumpEnabled() {
        return enableJump;
    }

    public void setSendDelay(int seconds) {
        sendDelay = seconds;
    }

    public void setReturnDelay(int seconds) {
        returnDelay = seconds;
    }

    /**
     * Seeks back by returnDelay seconds, or forward by sendDelay seconds, within the media.
     */
    public void jump(boolean backward) {
        if (player == null)
            return;
        long offset = (backward ? -returnDelay : sendDelay) * 1000L;
        long position = player.getCurrentPosition() + offset;
        long duration = player.getDuration();
        if (duration != C.TIME_UNSET && position > duration)
            position = duration;
        player.seekTo(Math.max(position, 0));
        shownOffsetMs += offset;
        setText(DisplayUtil.formatSeekDelta(shownOffsetMs));
        setGravity(Gravity.CENTER_VERTICAL | (backward ? Gravity.START : Gravity.END));
        if (listener != null)
            listener.onShow();
        removeCallbacks(endRunnable);
        postDelayed(endRunnable, SHOW_MS);
    }
}
