/*
 * Declares a rendering host that supplies its View, binds data of type T using a weak Context
 * reference, and controls the placeholder, visibility and showing.
 */
package app.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

import render.RenderSource;

public interface RenderHost<T> extends RenderSource {
    View getView();
    void reset();

    void setPlaceholder(Drawable drawable);

    void bindData(T data, WeakReference<Context> contextRef, boolean preferHighestQuality);
    void setVisible(boolean visible);

    void show();

}
