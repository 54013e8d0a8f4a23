/*
 * Draws its own text as a right-to-left marquee inside a width given through setContainerWidth, or
 * centred when the text fits that width. setContainerWidth must run after the text is set, because
 * it caches the text, the paint, the measured width and the start and wrap positions. onDraw then
 * draws at startX - scrollOffset, moves the offset by speed and invalidates again while running is
 * true. stopScroll and startScroll only toggle that flag and trigger a redraw.
 */
package com.lornelio.moviebox.customize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoScrollTextView extends AppCompatTextView {
    private float textWidth = 0.0f, containerWidth = 0.0f;
    private float scrollOffset = 0.0f;
    private float baseline = 0.0f;
    private float startX = 0.0f;
    private float wrapX = 0.0f;

    public boolean running = true;
    public boolean scrolling = true;

    private Paint textPaint = null;
    private Context context;
    private CharSequence text = "";

    private float speed = 0.5f;
    private int textColor = Color.BLACK;
    private int bgColor = Color.TRANSPARENT;

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupScroll();
    }

    private void setupScroll() {
        startScroll();
    }

    public void setContainerWidth(float width) {
        scrolling = true;

        text = super.getText();
        textPaint = super.getPaint();

        text = getText().toString();
        textWidth = textPaint.measureText(text.toString());

        containerWidth = width;

        // Text that fits in the container is drawn centered instead of scrolling
        if (containerWidth > textWidth) {
            scrolling = false;
        }

        // Example with textWidth 100 and container 300: startX is 400 and the offset starts at
        // 100, so the text starts at x 300, the right edge. Once the offset passes 500 (x below
        // -100, fully off the left side) it resets to 100.
        scrollOffset = textWidth;
        startX = containerWidth + textWidth;
        wrapX = containerWidth + 2 * textWidth;

        // The baseline is taken as text size plus top padding, not from the font metrics.
        baseline = getTextSize() + getPaddingTop();
        textPaint.setColor(textColor);
    }

    public void stopScroll() {
        running = false;
        invalidate();
    }

    public void startScroll() {
        running = true;
        invalidate();
    }

    public int getBgColor() {
        return bgColor;
    }

    public float getSpeed() {
        return speed;
    }

    public int getTextColor() {
        return textColor;
    }

    public void onDraw(Canvas canvas) {
        if (canvas == null)
            return;

        try {
            if (!scrolling) {
                canvas.drawText(text, 0, text.length(), containerWidth / 2 - textWidth / 2, baseline, textPaint);
                return;
            }

            canvas.drawText(text, 0, text.length(), startX - scrollOffset, baseline, textPaint);
            if (!running)
                return;

            // Speed is in pixels per frame, so the default 0.5 moves the text half a pixel on each
            // redraw.
            scrollOffset += speed;
            if (scrollOffset > wrapX) {
                scrollOffset = textWidth;
            }

            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBgColor(int color) {
        bgColor = color;
    }

    public void setSpeed(float spd) {
        speed = spd;
    }

    /**
     * Only stores the colour; the paint picks it up on the next call to setContainerWidth.
     */
    public void setTextColor(int color) {
        textColor = color;
    }
}
