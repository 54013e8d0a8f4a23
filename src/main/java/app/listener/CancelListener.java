package app.listener;

/**
 * Called when the user cancels a running operation from its progress dialog.
 */
public interface CancelListener
{
	void onCancel();
}
