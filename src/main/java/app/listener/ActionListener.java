package app.listener;

/**
 * Called when the dialog's only button is pressed.
 */
public interface ActionListener
{
	void onConfirm();
}
