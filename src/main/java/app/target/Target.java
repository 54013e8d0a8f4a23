package app.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import h2.l_2;
import app.target.c_2;

/**
 * Destination of a load. A size callback passed to getSize may be kept until removeCallback drops
 * it.
 */
public interface Target<R> extends l_2 {

  @Nullable
  k2.d_2 getRequest();
  void setRequest(@Nullable k2.d_2 request);
  void getSize(@NonNull c_2 cb);
  void removeCallback(@NonNull c_2 cb);
  void onLoadStarted(@Nullable Drawable placeholder);
  void onLoadFailed(@Nullable Drawable errorDrawable);
  void onResourceReady(@NonNull R resource, @Nullable m2.b_2<? super R> transition);
  void onLoadCleared(@Nullable Drawable placeholder);
}
