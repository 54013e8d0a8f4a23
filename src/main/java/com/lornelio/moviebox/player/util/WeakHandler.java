/*
 * Handler that holds its owner only through a WeakReference; getOwner returns null once the owner
 * is collected, so subclasses must check it.
 */
package com.lornelio.moviebox.player.util;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * 自定义弱引用的Handler
 * 其中设置了泛型
 */
public abstract class WeakHandler<T> extends Handler {

    private WeakReference<T> mOwner;

    public WeakHandler(T owner) {
        mOwner = new WeakReference<T>(owner);
    }


    public T getOwner() {
        return mOwner.get();
    }
}
