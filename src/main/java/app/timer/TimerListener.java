package app.timer;

/**
 * On done, returns the chosen hour and minutes.
 */
public interface TimerListener 
{
	void onTimerSelected(int hour, int minutes);
	void onCancel();
}
