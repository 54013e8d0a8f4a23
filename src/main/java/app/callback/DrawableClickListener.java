package app.callback;

/**
 * Callbacks for the drawables inside an edit text: the right one (refresh, or stop while loading),
 * the left one (bookmark), and a tap elsewhere.
 */
public interface DrawableClickListener 
{
	void onRightDrawableClick();
	void onRightDrawableSecondaryClick();
	void onLeftDrawableClick();
	void onDrawableAreaMiss();
}
