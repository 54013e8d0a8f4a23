package com.lornelio.moviebox.listener;

/**
 * Passes back the index (0, 1 or 2) of the pressed button.
 */
public interface OnIOSStyleMessageDialog3ButtonsClickListener 
{
	void onButtonClick(int buttonIndex);
}
