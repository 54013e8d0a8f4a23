package app.player;

import com.google.android.exoplayer2.ExoPlayer;
import com.lornelio.moviebox.application.MovieBoxApplication;

/**
 * Holds the one ExoPlayer that the player screen, its playback service and the ad manager share.
 */
public final class PlayerProvider {

    private static ExoPlayer player;

    private PlayerProvider() {
    }

    /**
     * Builds the player on first use; later calls hand back the same one until release.
     */
    public static ExoPlayer create() {
        if (player == null)
            player = new ExoPlayer.Builder(MovieBoxApplication.getInstance()).build();
        return player;
    }

    /**
     * The shared player, or null when none was created or it was released.
     */
    public static ExoPlayer getPlayer() {
        return player;
    }

    public static void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
