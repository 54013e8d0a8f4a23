package listener;

/**
 * Called once the full-screen ad is closed.
 */
public interface AdDismissListener
{
	void onAdDismissed();
}
