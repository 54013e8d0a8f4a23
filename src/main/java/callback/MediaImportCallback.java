package callback;

/**
 * Progress of importing picked media into the library; the tasks call it from their worker thread.
 */
public interface MediaImportCallback
{
	void onImportStarted();
	void setTotalCount(int count);
	void setCurrentFileName(String fileName);
	void incrementProgress();
	void onImportFinished(boolean success);
}
