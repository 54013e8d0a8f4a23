package app.listener;

/**
 * Reports the position of a tapped list item.
 */
public interface ItemClickListener
{
	void onItemClick(int position);
}
