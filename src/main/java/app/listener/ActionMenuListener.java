package app.listener;

/**
 * Passes the tapped item's position and its label.
 */
public interface ActionMenuListener 
{
	void onActionSelected(int menuPosition, String menuLabel);
}
