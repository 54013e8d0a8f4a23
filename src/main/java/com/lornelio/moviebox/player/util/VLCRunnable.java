/*
 * Runnable that keeps one object given at construction, null with the no-argument constructor, and
 * passes it to the abstract run(Object) whenever run() is called, so one task type can be posted
 * with different payloads.
 */
package com.lornelio.moviebox.player.util;

/**
 * 自定义的Runnable
 * 可用于需要获取Runnable传递的对象和需要根据不同情况传递不同的对象的情况
 * 但是使用此Runnable需要类中实现run(Object user)方法
 */
public abstract class VLCRunnable implements Runnable {

    private final Object user;

    public VLCRunnable() {
        user = null;
    }

    public VLCRunnable(final Object user) {
        this.user = user;
    }

    /**
     * Runnable中必须实现的方法
     */
    @Override
    public void run() {
        run(user);
    }

    /**
     * 使用构造时传入的对象执行
     *
     * @param user 构造时传入的对象
     */
    public abstract void run(final Object user);
}
