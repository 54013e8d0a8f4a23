package com.lornelio.moviebox.listener;

/**
 * On OK, returns the text entered in the dialog.
 */
public interface OnIOSStyleEditableDialogButtonClickListener 
{
	void onOk(String str);
	void onCancel();
}
