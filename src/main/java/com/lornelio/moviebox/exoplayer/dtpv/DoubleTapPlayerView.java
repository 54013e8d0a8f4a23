/*
 * Sends touches to a tap detector when an overlay was found and jumping is enabled, and otherwise
 * leaves them to StyledPlayerView. onAttachedToWindow finds the overlay among the view's siblings.
 * The detector turns a confirmed single tap into performClick and a double tap into overlay.jump
 * for the tapped side.
 */
package com.lornelio.moviebox.exoplayer.dtpv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.lornelio.moviebox.exoplayer.dtpv.youtube.YouTubeOverlay;

/**
 * Player view on which a double tap seeks back (left half) or forward (right half) through the
 * YouTubeOverlay beside it in the same parent. A single tap still shows the controller.
 */
public class DoubleTapPlayerView extends StyledPlayerView {

    private final GestureDetector tapDetector;
    private boolean doubleTapEnabled = true;
    private YouTubeOverlay overlay;

    public DoubleTapPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DoubleTapPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap is confirmed only after the double-tap timeout passes, so the
                // controller shows with that delay.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // overlay is set here, because onTouchEvent feeds the detector only when it found
                // one.
                overlay.jump(e.getX() < getWidth() / 2f);
                return true;
            }
        });
    }

    public void setDoubleTapEnabled(boolean enabled) {
        doubleTapEnabled = enabled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup parent = (ViewGroup) getParent();
        // The parent must be a ViewGroup for the cast; with several overlays, the last one found
        // is used.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof YouTubeOverlay)
                overlay = (YouTubeOverlay) child;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!doubleTapEnabled || overlay == null || !overlay.isJumpEnabled())
            return super.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        // Every event is consumed, so StyledPlayerView's own touch handling does not run while
        // double taps are on.
        return true;
    }
}
