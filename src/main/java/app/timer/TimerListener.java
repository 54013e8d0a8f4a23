package app.timer;

/**
 * On done, returns the popup's type and the chosen time in seconds.
 */
public interface TimerListener 
{
	void onTimerSelected(int type, int seconds);
	void onCancel();
}
