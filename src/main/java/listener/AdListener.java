package listener;

/**
 * The open ad appeared, and the ad is over (shown and closed, failed or skipped).
 */
public interface AdListener
{
	void onAdShowed();
	void onAdFinished();
}
