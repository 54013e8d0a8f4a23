package com.lornelio.moviebox.listener;

/**
 * On done, returns the chosen hour and minutes.
 */
public interface OnTimeButtonClickListener 
{
	void onDone(int hour, int minutes);
	void onCancel();
}
