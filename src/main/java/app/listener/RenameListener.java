package app.listener;

/**
 * On OK, returns the text entered in the dialog.
 */
public interface RenameListener 
{
	void onRename(String name);
	void onCancel();
}
