/*
 * Autocomplete field that hit-tests each ACTION_UP against its left and right compound drawables
 * and reports the result to a DrawableClickListener. setCompoundDrawables keeps the side drawables
 * for that test, and type chooses which right-side callback fires. A matched tap is changed to
 * ACTION_CANCEL before the superclass sees it. A miss is reported on every unmatched ACTION_UP, so
 * the listener must be set before touches arrive.
 */
package com.lornelio.moviebox.customize;

import app.callback.DrawableClickListener;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class SearchTextView extends AppCompatAutoCompleteTextView {

  private Drawable rightDrawable;
  private Drawable leftDrawable;
  private DrawableClickListener clickListener;
  private Rect drawableBounds;
  /**
   * 0 selects onRightDrawableClick; any other value selects onRightDrawableSecondaryClick.
   */
  private int type = 0;

  public SearchTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
   * Gives 0 when there is no left drawable.
   */
  public int getLeftDrawableWidth() {
    if (leftDrawable != null) {
      return leftDrawable.getBounds().width();
    }
    return 0;
  }

  public int getRightDrawableWidth() {
    if (rightDrawable != null) {
      return rightDrawable.getBounds().width();
    }
    return 0;
  }

  @Override
  protected void finalize() throws Throwable {
    leftDrawable = null;
    rightDrawable = null;
    drawableBounds = null;
    super.finalize();
  }

  @Override
  public void invalidateDrawable(@NonNull Drawable drawable) {
    // Exceptions from the framework invalidation are swallowed.
    try {
      super.invalidateDrawable(drawable);
    } catch (Exception ignored) {
    }
  }

  @Override
  public void setCompoundDrawables(Drawable left, Drawable top, Drawable right,
      Drawable bottom) {
    // A null argument clears that side, so it is no longer hit-tested.
    leftDrawable = left;
    // Top and bottom drawables are passed on but never hit-tested.
    rightDrawable = right;
    super.setCompoundDrawables(left, top, right, bottom);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean isClicked = false;
    int viewX;
    int viewY;
    if (event.getAction() == MotionEvent.ACTION_UP) {
      if (rightDrawable != null) {
        drawableBounds = rightDrawable.getBounds();
        viewX = (int) event.getX();
        viewY = (int) event.getY();

        // The horizontal edges come from getWidth(), in the same view-local space as getX().
        // The vertical range lies inside the padding.
        if (viewX >= (getWidth() - getPaddingRight() - drawableBounds.width())
            && viewX <= getWidth()
            && viewY >= getPaddingTop() && viewY <= (getHeight() - getPaddingBottom())) {
          isClicked = true;
          if (type == 0) {
            clickListener.onRightDrawableClick();
          } else {
            clickListener.onRightDrawableSecondaryClick();
          }
          // Cancelling keeps the superclass from handling the tap as an ordinary touch in the
          // text.
          event.setAction(MotionEvent.ACTION_CANCEL);
        }
      }

      // Runs even after a right hit, so overlapping areas would fire both callbacks.
      if (leftDrawable != null) {
        drawableBounds = leftDrawable.getBounds();
        viewX = (int) event.getX();
        viewY = (int) event.getY();

        // With left padding 10 and a 30-pixel drawable, x from 0 to 40 counts as a hit.
        if (viewX >= 0 && viewX <= getPaddingLeft()
            + drawableBounds.width() && viewY >= getPaddingTop()
            && viewY <= (getHeight() - getPaddingBottom())) {
          isClicked = true;
          clickListener.onLeftDrawableClick();
          event.setAction(MotionEvent.ACTION_CANCEL);
        }
      }

      if (!isClicked) {
        clickListener.onDrawableAreaMiss();
      }
    }
    return super.onTouchEvent(event);
  }

  public void setOnEditTextDrawableClickListener(
      DrawableClickListener clickListener) {
    this.clickListener = clickListener;
  }
}
