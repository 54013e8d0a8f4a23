package app.pip;

import android.app.PictureInPictureParams;

/**
 * Builds the picture-in-picture parameters that the player screen fills with actions and ratios.
 */
public final class PipParamsFactory {

    private PipParamsFactory() {
    }

    public static PictureInPictureParams.Builder create() {
        return new PictureInPictureParams.Builder();
    }
}
