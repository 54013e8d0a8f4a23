package app.listener;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Delivers a loaded bitmap with its path and target view, and whether it is a mask.
 */
public interface ImageLoadListener 
{
	void onImageLoaded(String imagePath, View container, Bitmap image, boolean isMask);
}
