package app.callback;

/**
 * Progress of a download group: a new status with the file it concerns, or any other change.
 */
public interface DownloadListener
{
	void onStatusChanged(String groupId, int status, String fileName);
	void onUpdate();
}
