package app.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.target.c_2;
import o2.l_2;

/**
 * Target with a size fixed at construction. getSize answers at once, so no size callback is ever
 * kept.
 */
public abstract class BaseTarget<T> implements Target<T> {

  private final int width;
  private final int height;
  @Nullable private k2.d_2 request;

  public BaseTarget() {
    // Integer.MIN_VALUE for both sides still has to pass the same check as explicit sizes.
    this(Integer.MIN_VALUE, Integer.MIN_VALUE);
  }

  public BaseTarget(int width, int height) {
    // Rejecting bad sizes here means getSize can never report one.
    if (!l_2.t(width, height)) {
      throw new IllegalArgumentException(
          "Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given"
              + " width: "
              + width
              + " and height: "
              + height);
    }
    this.width = width;
    this.height = height;
  }

  @Override
  public final void getSize(@NonNull c_2 cb) {
    cb.d(width, height);
  }

  @Override
  public final void removeCallback(@NonNull c_2 cb) {
    // Do nothing, we don't retain a reference to size callbacks.
  }

  @Override
  public final void setRequest(@Nullable k2.d_2 request) {
    this.request = request;
  }

  @Override
  @Nullable
  public final k2.d_2 getRequest() {
    return request;
  }

  @Override
  public void onLoadFailed(@Nullable Drawable errorDrawable) {
    // Do nothing by default.
  }

  @Override
  public void onLoadCleared(@Nullable Drawable placeholder) {
    // Do nothing by default.
  }

  @Override
  public void onStart() {
    // Do nothing by default.
  }

  @Override
  public void onStop() {
    // Do nothing by default.
  }

  @Override
  public void onDestroy() {
    // Do nothing by default.
  }
}
