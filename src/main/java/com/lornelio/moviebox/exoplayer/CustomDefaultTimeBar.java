/*
 * Extends ExoPlayer's DefaultTimeBar so that a touch reaches the base class only when it begins
 * near the scrubber's right edge or after a horizontal drag past a small threshold. All other
 * touches are consumed. At construction the scrubber rectangle is read from the base class's
 * private scrubberBar field. When a drag crosses the threshold, the base class's private
 * startScrubbing method is called before the events are passed on.
 */
package com.lornelio.moviebox.exoplayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.exoplayer2.ui.DefaultTimeBar;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Time bar extending DefaultTimeBar that only starts scrubbing when the touch begins near the scrubber.
 */

public class CustomDefaultTimeBar extends DefaultTimeBar {

    /**
     * Holds the base class's own Rect reference, not a copy, so the base class's in-place changes
     * to its bounds show here. It stays null if the field lookup fails, and then every touch goes
     * straight to the base class.
     */
    Rect scrubberRect;
    /**
     * X position of the latest ACTION_DOWN, used as the origin for measuring a drag.
     */
    private int downX;
    /**
     * True once the current gesture may pass to the base class; reset on each ACTION_DOWN.
     */
    private boolean touchOnScrubber;

    public CustomDefaultTimeBar(Context context, AttributeSet attrs) {
        // Chains down to the five-argument constructor with defStyleAttr 0, attrs reused as
        // timeBarAttrs, and defStyleRes 0.
        this(context, attrs, 0);

    }

    public CustomDefaultTimeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, attrs);
    }

    public CustomDefaultTimeBar(Context context, AttributeSet attrs, int defStyleAttr, AttributeSet timeBarAttrs) {
        this(context, attrs, defStyleAttr, timeBarAttrs, 0);
    }

    public CustomDefaultTimeBar(Context context, AttributeSet attrs, int defStyleAttr, AttributeSet timeBarAttrs, int defStyleRes) {
        super(context, attrs, defStyleAttr, timeBarAttrs, defStyleRes);

        try {
            Field fieldRefScrubBar = DefaultTimeBar.class.getDeclaredField("scrubberBar");
            fieldRefScrubBar.setAccessible(true);
            scrubberRect = (Rect) fieldRefScrubBar.get(this);
        } catch (NoSuchFieldException | IllegalAccessException e) {

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches that start away from the scrubber's right edge are swallowed.
        if (event.getAction() == MotionEvent.ACTION_DOWN && scrubberRect != null) {
            touchOnScrubber = false;
            downX = (int) event.getX();
            // A down more than dpToPx(24) from the scrubber's right edge is consumed, so the base
            // class never sees it and does not jump the position to the tapped point.
            if (Math.abs(scrubberRect.right - downX) > DisplayUtil.dpToPx(24)) {
                return true;
            }
            touchOnScrubber = true;
        }
        // A drag past the threshold starts scrubbing through the private DefaultTimeBar method.
        if (!touchOnScrubber && event.getAction() == MotionEvent.ACTION_MOVE && scrubberRect != null) {
            int moveX = (int) event.getX();
            if (Math.abs(moveX - downX) > DisplayUtil.dpToPx(6)) {
                touchOnScrubber = true;
                try {
                    Class<?>[] args = new Class<?>[]{long.class};
                    Method privateMethod =
                            DefaultTimeBar.class.getDeclaredMethod("startScrubbing", args);
                    privateMethod.setAccessible(true);
                    // Scrubbing begins here because the base class skipped the consumed
                    // ACTION_DOWN; execution then falls through so this move also reaches the base
                    // class.
                    privateMethod.invoke(this, 0L);
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {

                }
            } else {
                // Moves that stay within dpToPx(6) of downX remain consumed.
                return true;
            }
        }
        // Once touchOnScrubber is true, later moves and the ACTION_UP go to the base class, which
        // finishes the scrub.
        return super.onTouchEvent(event);
    }
}
