/*
 * Callback reporting a button click as a numeric identity plus the button's name.
 */
package com.lornelio.moviebox.listener;

public interface OnIOSStyleDialogButtonClickListener 
{
	void onButtonClick(int buttonIdentity, String buttonName);
}
