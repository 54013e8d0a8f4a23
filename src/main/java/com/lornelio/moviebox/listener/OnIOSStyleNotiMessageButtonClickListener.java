/*
 * Callback with a single argument-less method, onOk, and no return value.
 */
package com.lornelio.moviebox.listener;

public interface OnIOSStyleNotiMessageButtonClickListener 
{
	void onOk();
}
