/*
 * An ImageView that wraps each non-null drawable given to setImageDrawable in a stateful layer
 * that reacts to the enabled and pressed states. Pressed darkens the image through a lighting
 * filter, and disabled makes it translucent. The normal state applies an optional multiply tint
 * read from the foreground attribute. onDraw catches runtime exceptions from drawing and prints
 * them.
 */
package com.lornelio.moviebox.customize;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * <p> Customizing for ImageButton. This button will change color as system done.
 */

public class ImageButtonWithColorFilter extends ImageView {
    /**
     * A single-layer LayerDrawable lets each state change set the filter and alpha on the wrapper
     * without building a new drawable per state.
     */
    protected class ColorEffectDrawable extends LayerDrawable {
        /**
         * Scales each color channel by light gray and adds 1, which darkens the image while it is
         * pressed.
         */
        protected ColorFilter _pressedFilter    = new LightingColorFilter(Color.LTGRAY, 1);
        protected int         _disabledAlpha    = 100;
        protected int         _enabledAlpha     = 255;

        public ColorEffectDrawable(Drawable drawable) {
            super(new Drawable[] {
                drawable
            });
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean enabled = false;
            boolean pressed = false;

            // The array lists only the states that are on, so a missing state_enabled means the
            // view is disabled.
            for (int state : states) {
                if (state == android.R.attr.state_enabled) {
                    enabled = true;
                } else if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }

            // mutate keeps the filter and alpha changes from reaching other drawables that share
            // the same constant state.
            mutate();

            // The pressed branch keeps the alpha from the last non-pressed state, since only the
            // filter is set here.
            if (enabled && pressed) {
                setColorFilter(_pressedFilter);
            } else if (!enabled) {
                setColorFilter(null);
                setAlpha(_disabledAlpha);
            } else {
                // A tintColor of 0 means no foreground color was given, so no tint is applied.
                if (tintColor != 0) {
                    setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
                } else {
                    setColorFilter(null);
                }
                setAlpha(_enabledAlpha);
            }

            invalidateSelf();
            return super.onStateChange(states);
        }
    }

    /**
     * Read in the two attribute constructors; getColor returns 0 when the attribute is missing. It
     * stays 0 with the Context-only constructor.
     */
    private int tintColor = 0;

    public ImageButtonWithColorFilter(Context context, AttributeSet attrs) {
        super(context, attrs);

        // tint color taken from the foreground attribute
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
            android.R.attr.foreground
        });

        tintColor = a.getColor(0, 0);
    }

    public ImageButtonWithColorFilter(Context context) {
        super(context);
    }

    public ImageButtonWithColorFilter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // tint color taken from the foreground attribute
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
            android.R.attr.foreground
        });

        tintColor = a.getColor(0, 0);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        ColorEffectDrawable cndrawable = drawable == null ? null : new ColorEffectDrawable(drawable);
        super.setImageDrawable(cndrawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
