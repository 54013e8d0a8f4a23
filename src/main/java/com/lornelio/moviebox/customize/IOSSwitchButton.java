/*
 * A checkbox subclass that draws its own track and thumb bitmaps and switches by tap or drag with
 * a sliding animation. Its on/off state lives in its own checked field. readAttributes sets the
 * track size during construction, and loadBitmaps must then run before measuring or drawing, since
 * it sets the bitmaps, the view size and the thumb range. On touch, down shows the pressed thumb,
 * move drags it within range, and up either counts as a tap or slides toward the side past the
 * midpoint. Each slide runs in 16 ms frames through SwitchHandler, and reaching an end commits the
 * state 10 ms later; only this path notifies the listener.
 */
package com.lornelio.moviebox.customize;

import com.lornelio.moviebox.R;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import java.lang.ref.WeakReference;

/**
 * A class that creates a switch button for the application.
 */
public class IOSSwitchButton extends AppCompatCheckBox {
    /**
     * Target pixel size for the track, fixed by readAttributes and used by loadBitmaps for
     * scaling.
     */
    private int trackWidth;
    private int trackHeight;

    private float viewWidth;
    private float viewHeight;

    private float thumbWidth;
    /**
     * The thumb's left edge ranges from 0 (off) to viewWidth - thumbWidth (on).
     */
    private float thumbMinX;
    private float thumbMaxX;

    /**
     * Animation speed in pixels per second.
     */
    private float maxVelocity;

    /**
     * Side chosen by the last drag, read when the finger lifts.
     */
    private boolean willBeChecked;
    private boolean animating;
    /**
     * Set while the listener runs, so a listener that changes the state does not trigger a nested
     * callback.
     */
    private boolean notifying;
    private boolean checked = true;

    /**
     * Left x of the thumb as drawn.
     */
    private float thumbX;
    private float animPosition;
    private float touchDownX;
    private float touchDownY;
    private float touchDownThumbX;
    private float velocity;

    private int touchSlop;
    private int clickTimeout;

    private RectF trackRect;

    private Paint paint;

    private Bitmap trackBitmap;
    private Bitmap thumbBitmap;

    private Bitmap onBitmap;
    private Bitmap offBitmap;

    private Bitmap pressedThumbBitmap;
    private Bitmap normalThumbBitmap;

    /**
     * Layer alpha used in onDraw: 255 when enabled, 85 (255 / 3) when disabled.
     */
    private int alpha;
    private final int maxAlpha = 255;

    private ClickRunnable pendingClick;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    private final SwitchHandler handler;

    public IOSSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public IOSSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.alpha = maxAlpha;
        this.handler = new SwitchHandler(this);
        // Track size must be known before loadBitmaps scales anything to it.
        readAttributes(context, attrs);
    }

    /**
     * Passes animated=true, which is what lets setCheckedInternal call the listener.
     */
    private void applyChecked(final boolean newChecked) {
        setCheckedInternal(newChecked, true);
    }

    /**
     * The sign of velocity sets the direction, and the slide starts from the current thumbX, so a
     * drag continues from where the finger left it. run() posts the first frame 16 ms later.
     */
    private void startAnimation(boolean newChecked) {
        animating = true;
        velocity = newChecked ? maxVelocity : -maxVelocity;
        animPosition = thumbX;
        (new AnimationRunnable()).run();
    }

    private void endAnimation() {
        animating = false;
    }

    /**
     * Moves the thumb by one 16 ms frame. Example: density 2 gives 700 px/s, or 11.2 px a frame;
     * with an 82 px track and a 50 px thumb, thumbMaxX is 32, so a slide from 0 clamps at 32 on
     * its third frame.
     */
    private void animationStep() {
        float dt = 16.0f;
        animPosition += velocity * dt / 1000.0f;

        if (animPosition <= thumbMinX) {
            endAnimation();
            animPosition = thumbMinX;
            // Committing to the state the switch already has does nothing, because
            // setCheckedInternal returns early; a drag released on its own side just slides back.
            setCheckedDelayed(false);
        } else if (animPosition >= thumbMaxX) {
            endAnimation();
            animPosition = thumbMaxX;
            setCheckedDelayed(true);
        }
        thumbX = animPosition;
        invalidate();
    }

    private void setCheckedDelayed(final boolean newChecked) {
        postDelayed(() -> applyChecked(newChecked), 10L);
    }

    /**
     * Decodes at half resolution in RGB_565, then scales the track images to trackWidth x
     * trackHeight and both thumbs to a trackHeight square. The thumbOn image is shown at rest and
     * the thumbOff image while a finger is down.
     */
    public void loadBitmaps(Context context, int onResId, int offResId, int thumbOn, int thumbOff) {
        Resources resources = context.getResources();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 2;

        onBitmap = BitmapFactory.decodeResource(resources, onResId, options);
        offBitmap = BitmapFactory.decodeResource(resources, offResId, options);
        normalThumbBitmap = BitmapFactory.decodeResource(resources, thumbOn, options);
        pressedThumbBitmap = BitmapFactory.decodeResource(resources, thumbOff, options);

        onBitmap = Bitmap.createScaledBitmap(onBitmap, trackWidth, trackHeight, true);
        offBitmap = Bitmap.createScaledBitmap(offBitmap, trackWidth, trackHeight, true);

        normalThumbBitmap = Bitmap.createScaledBitmap(normalThumbBitmap, trackHeight, trackHeight, true);
        pressedThumbBitmap = Bitmap.createScaledBitmap(pressedThumbBitmap, trackHeight, trackHeight, true);

        thumbBitmap = normalThumbBitmap;
        trackBitmap = checked ? onBitmap : offBitmap;

        viewWidth = onBitmap.getWidth();
        viewHeight = onBitmap.getHeight();

        thumbWidth = normalThumbBitmap.getWidth();
        thumbMinX = 0;
        thumbMaxX = viewWidth - thumbWidth;
        thumbX = checked ? thumbMaxX : 0;

        // Make the view maxVelocity 350dp per second
        maxVelocity = (int)((350 * resources.getDisplayMetrics().density) + 0.5f);
        trackRect = new RectF(0, 0, viewWidth, viewHeight);
    }

    /**
     * Reads the track size from styleable index 1 (width) and 0 (height), then shrinks the longer
     * side to keep an 82:50 ratio. Example: 200x50 becomes 82x50, and 100x100 becomes 100x60. If
     * either value is missing or zero, both fall back to 82x50 px.
     */
    public void readAttributes(Context context, AttributeSet attrs) {
        paint = new Paint();
        paint.setColor(Color.WHITE);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.switchButton);

        int defaultWidth = 82;
        int defaultHeight = 50;

        trackWidth = typedArray.getDimensionPixelSize(
                1, 0);
        trackHeight = typedArray.getDimensionPixelSize(
                0, 0);
        typedArray.recycle();

        if (trackWidth > 0 && trackHeight > 0) {
            float widthHeightRatio = (float)defaultWidth / defaultHeight;
            float bitmapRatio = (float)trackWidth / (float)trackHeight;

            if (bitmapRatio > widthHeightRatio) {
                trackWidth = (int)(trackHeight * widthHeightRatio);
            } else if (bitmapRatio < widthHeightRatio) {
                trackHeight = (int)(trackWidth / widthHeightRatio);
            }
        } else {
            trackWidth = defaultWidth;
            trackHeight = defaultHeight;
        }

        // A tap must end within the pressed-state duration plus the tap timeout.
        clickTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Code 1000 is the only code SwitchHandler acts on; the 16 ms delay gives about one frame at
     * 60 Hz.
     */
    public void postFrame(Runnable runnable) {
        Message message = new Message();
        message.what = 1000;
        message.obj = runnable;
        this.handler.sendMessageDelayed(message, 16);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layer alpha dims the whole switch when it is disabled. The thumb is drawn at thumbX
        // over the track.
        canvas.saveLayerAlpha(trackRect, alpha, Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(trackBitmap, 0, 0, paint);
        canvas.drawBitmap(thumbBitmap, thumbX, 0, paint);
        canvas.restore();
    }

    /**
     * Ignores the parent's specs and uses the bitmap size, which stays 0x0 until loadBitmaps runs.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int)viewWidth, (int)viewHeight);
    }

    public boolean onTouchEvent(MotionEvent event) {
        int eventStatus = event.getAction();
        float x = event.getX();
        float y = event.getY();

        // Distances from the last down point, used only on ACTION_UP to tell a tap from a drag.
        float dx = Math.abs(x - touchDownX);
        float dy = Math.abs(y - touchDownY);

        switch (eventStatus) {
            case MotionEvent.ACTION_DOWN: {
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking over a horizontal drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }

                this.touchDownX = x;
                this.touchDownY = y;
                thumbBitmap = pressedThumbBitmap;
                // A drag starts from the rest position of the current state, not from thumbX.
                this.touchDownThumbX = checked ? thumbMaxX : thumbMinX;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Example: checked with thumbMaxX 32, the finger moves 20 px left, giving thumbX
                // 12. The midpoint test is 82/2 - 50/2 = 16, so willBeChecked becomes false.
                thumbX = touchDownThumbX + event.getX() - touchDownX;

                if (thumbX >= thumbMaxX) {
                    thumbX = thumbMaxX;
                }
                if (thumbX <= thumbMinX) {
                    thumbX = thumbMinX;
                }

                willBeChecked = thumbX > viewWidth / 2 - thumbWidth / 2;
                break;
            }
            case MotionEvent.ACTION_UP: {
                thumbBitmap = normalThumbBitmap;

                float eventDuration = event.getEventTime() - event.getDownTime();
                // A tap moves less than the touch slop on both axes and ends before clickTimeout.
                // post returns false when the runnable cannot be queued, and the click then runs
                // directly.
                if (dy < touchSlop && dx < touchSlop && eventDuration < clickTimeout) {
                    if (pendingClick == null) {
                        pendingClick = new ClickRunnable();
                    }

                    if (!post(pendingClick)) {
                        performClick();
                    }
                } else {
                    startAnimation(willBeChecked);
                }
                break;
            }
        }

        invalidate();
        return isEnabled();
    }

    @Override
    public boolean performClick() {
        // Always slides toward the opposite state.
        startAnimation(!checked);
        return true;
    }

    /**
     * Does nothing when the state is unchanged; otherwise it snaps the thumb to the matching end
     * and swaps the track image. The listener is called only when animated is true and no
     * notification is already running.
     */
    public void setCheckedInternal(boolean newChecked, boolean animated) {
        if (checked == newChecked) {
            return;
        }

        checked = newChecked;
        thumbX = checked ? thumbMaxX : thumbMinX;
        trackBitmap = checked ? onBitmap : offBitmap;
        invalidate();

        if (notifying) {
            return;
        }

        notifying = true;
        if (checkedChangeListener != null && animated) {
            checkedChangeListener.onCheckedChanged(IOSSwitchButton.this, checked);
        }
        notifying = false;
    }

    /**
     * For code: changes the state without calling the listener.
     */
    public void setChecked(boolean newChecked) {
        setCheckedInternal(newChecked, false);
    }

    public void setEnabled(boolean enabled) {
        alpha = enabled ? maxAlpha : maxAlpha / 3;
        super.setEnabled(enabled);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    public void toggle() {
        setChecked(!checked);
    }

    /**
     * Holds the button through a weak reference, so queued frames do not keep a discarded view
     * alive. Each message first advances the animation, then runs its runnable, which re-posts
     * only while animating is still true.
     */
    private static class SwitchHandler extends Handler {
        private final WeakReference<IOSSwitchButton> buttonRef;

        SwitchHandler(IOSSwitchButton button) {
            buttonRef = new WeakReference<>(button);
        }

        public void handleMessage(Message message) {
            IOSSwitchButton button = (IOSSwitchButton)this.buttonRef.get();
            if (button != null && message.what == 1000) {
                button.animationStep();
                Object callback = message.obj;
                if (callback != null) {
                    ((Runnable)callback).run();
                }
            }
        }
    }

    /**
     * A single instance is created once and reused for every tap.
     */
    private class ClickRunnable implements Runnable {
        ClickRunnable() {
        }

        public void run() {
            performClick();
        }
    }

    /**
     * Re-posts itself every frame until animationStep clears animating at either end of the track.
     */
    private final class AnimationRunnable implements Runnable {
        AnimationRunnable() {
        }

        public void run() {
            if (!animating) {
                return;
            }
            postFrame(this);
        }
    }
}
