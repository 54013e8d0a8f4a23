/*
 * Wraps one drawable in a single-layer LayerDrawable that re-tints it and changes its alpha
 * whenever the view state changes. Filters passed as null fall back to the defaults below. A
 * multiply of 0xFF000000 clears the source RGB, so the added colour alone sets the tint.
 */
package app.dialog;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class StateColorDrawable extends LayerDrawable {

    private ColorFilter normalFilter = new LightingColorFilter(0xFF000000, 0xFF007AFF);
    private ColorFilter pressedFilter = new LightingColorFilter(0xFF000000, 0x80007AFF);

    public StateColorDrawable(Drawable drawable, ColorFilter normal, ColorFilter pressInverse) {
        super(new Drawable[]{drawable});
        if (normal != null)
            normalFilter = normal;
        if (pressInverse != null)
            pressedFilter = pressInverse;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean enabled = false;
        boolean pressed = false;

        for (int state : states) {
            if (state == android.R.attr.state_enabled)
                enabled = true;
            else if (state == android.R.attr.state_pressed || state == android.R.attr.state_selected)
                pressed = true;
        }

        // mutate keeps the filter and alpha changes from reaching other drawables that share this
        // constant state.
        mutate();
        // An enabled view that is pressed or selected gets normalFilter at full alpha. A disabled
        // view gets normalFilter at alpha 100 of 255. Any other enabled state gets pressedFilter.
        if (enabled && pressed) {
            setColorFilter(normalFilter);
            setAlpha(255);
        } else if (!enabled) {
            setColorFilter(normalFilter);
            setAlpha(100);
        } else {
            setColorFilter(pressedFilter);
            setAlpha(255);
        }

        invalidateSelf();
        return super.onStateChange(states);
    }

}
