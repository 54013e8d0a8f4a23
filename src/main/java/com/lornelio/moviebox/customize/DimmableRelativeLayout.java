/*
 * A RelativeLayout that paints a translucent black rectangle over its children after they draw,
 * with the strength set through setAlpha. The paint starts fully transparent, so nothing extra is
 * drawn until a nonzero alpha is given.
 */
package com.lornelio.moviebox.customize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class DimmableRelativeLayout extends RelativeLayout {
    private Paint paint;
    private RectF rect;

    private int alpha = 0;

    public DimmableRelativeLayout(Context context) {
        super(context);
        init();
    }

    public DimmableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        rect = new RectF();

        // All four ARGB parts are zero, so the paint is black at alpha 0 and only setAlpha later
        // makes the overlay visible.
        paint.setARGB(0, 0, 0, 0);
    }

    @Override
    public final void finalize() {
        paint = null;
        rect = null;
    }

    /**
     * Takes a Paint alpha from 0 to 255; invalidate makes dispatchDraw run again with the new
     * value.
     */
    public final void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(this.alpha);

        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawn after super.dispatchDraw so the rectangle covers the children; it is skipped at 0,
        // where it would be invisible.
        if (alpha != 0) {
            rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
            canvas.drawRect(rect, paint);
        }
    }
}
