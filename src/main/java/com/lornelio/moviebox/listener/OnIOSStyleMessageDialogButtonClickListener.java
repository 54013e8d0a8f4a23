package com.lornelio.moviebox.listener;

/**
 * OK and Cancel callbacks for a message dialog.
 */
public interface OnIOSStyleMessageDialogButtonClickListener 
{
	void onOk();
	void onCancel();
}
