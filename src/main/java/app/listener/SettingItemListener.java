package app.listener;

/**
 * Actions of the settings list that its host carries out: row taps and edits, and the bonus rows
 * (store review, tweet, recommendation id, tweet with image, LINE share).
 */
public interface SettingItemListener
{
	void onItemTapped(int index);
	void onItemUpdated(int index);
	void onStoreOpenRequested();
	void onReviewBonusChanged();
	void onShareTwitterRequested();
	void onRecommendIdRequested();
	void onShareTwitterImageRequested();
	void onShareLineRequested();
}
