package app.listener;

/**
 * Passes back the request code the dialog was opened with and the chosen position.
 */
public interface SelectionListener
{
	void onItemSelected(int requestCode, int position);
}
