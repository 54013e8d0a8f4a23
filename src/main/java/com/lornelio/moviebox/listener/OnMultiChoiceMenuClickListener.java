package com.lornelio.moviebox.listener;

/**
 * Passes both the menu type and the tapped item's position.
 */
public interface OnMultiChoiceMenuClickListener 
{
	void onMenuClick(int menuType, int menuPosition);
}
