package com.lornelio.moviebox.listener;

/**
 * Callbacks for the drawables inside an edit text: refresh, stop loading, bookmark and content.
 */
public interface OnEditTextDrawableClickListener 
{
	void onRefresh();
	void onStopLoading();
	void onBookmarkClick();
	void onContentClick();
}
