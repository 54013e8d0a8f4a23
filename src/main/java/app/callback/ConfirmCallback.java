package app.callback;

/**
 * OK and Cancel callbacks for a message dialog.
 */
public interface ConfirmCallback 
{
	void onConfirm();
	void onCancel();
}
