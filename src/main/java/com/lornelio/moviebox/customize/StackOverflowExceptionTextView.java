/*
 * Text view whose only change is that invalidateDrawable swallows any Exception from the framework
 * call, so a failing drawable invalidation does not propagate to the caller.
 */
package com.lornelio.moviebox.customize;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

public class StackOverflowExceptionTextView extends AppCompatTextView {

  public StackOverflowExceptionTextView(Context context,
      AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void invalidateDrawable(@NonNull Drawable drawable) {
    try {
      super.invalidateDrawable(drawable);
    } catch (Exception ignored) {
    }
  }

}
