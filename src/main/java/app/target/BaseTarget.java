/*
 * Glide target base class that reports a fixed size fixed at construction and stores the request
 * Glide assigns. Subclasses still implement onLoadStarted and onResourceReady and may override the
 * no-op lifecycle and failure hooks.
 */
package app.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.util.Util;

public abstract class BaseTarget<T> implements Target<T> {

  private final int width;
  private final int height;
  @Nullable private Request request;

  public BaseTarget() {
    // Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so this target asks for the resource at its
    // original size.
    this(Integer.MIN_VALUE, Integer.MIN_VALUE);
  }

  public BaseTarget(int width, int height) {
    // Checked once here so getSize can answer at once without validation.
    if (!Util.isValidDimensions(width, height)) {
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
  public final void getSize(@NonNull SizeReadyCallback cb) {
    // Replies synchronously with the fixed size and never waits for layout.
    cb.onSizeReady(width, height);
  }

  @Override
  public final void removeCallback(@NonNull SizeReadyCallback cb) {
    // Do nothing, we don't retain a reference to size callbacks.
  }

  @Override
  public final void setRequest(@Nullable Request request) {
    // Glide stores its request here so it can fetch it back through getRequest when it clears or
    // reuses this target.
    this.request = request;
  }

  @Override
  @Nullable
  public final Request getRequest() {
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
