package photo;

import android.view.View;

/**
 * Callbacks of ZoomImageView.
 */
public interface GestureEvents {

    /**
     * A single tap. x and y are fractions of the shown image (0 to 1) when the tap lands on it.
     */
    interface OnViewTapListener {
        void onPhotoTap(View view, float x, float y);

        void onOutsideTap();
    }
}
