/*
 * Restates Glide's Target contract under the app's package so app targets such as BaseTarget
 * implement both. Lifecycle methods like onStart come from the Glide parent interface.
 */
package app.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;

public interface Target<R> extends com.bumptech.glide.request.target.Target<R> {

  @Nullable
  Request getRequest();
  void setRequest(@Nullable Request request);
  void getSize(@NonNull SizeReadyCallback cb);
  void removeCallback(@NonNull SizeReadyCallback cb);
  void onLoadStarted(@Nullable Drawable placeholder);
  void onLoadFailed(@Nullable Drawable errorDrawable);
  /**
   * Receives the loaded resource and an optional transition; BaseTarget leaves this abstract.
   */
  void onResourceReady(@NonNull R resource, @Nullable Transition<? super R> transition);
  void onLoadCleared(@Nullable Drawable placeholder);
}
