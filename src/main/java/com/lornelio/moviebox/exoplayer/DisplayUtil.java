package com.lornelio.moviebox.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Util;

import java.util.Formatter;
import java.util.Locale;

/**
 * Static helpers of the player screen: sizes, insets, system bars, times and the volume.
 */
public final class DisplayUtil {

    /**
     * Steps of loudness added past the highest volume step, 0 when none.
     */
    private static int boostLevel = 0;
    private static final int MAX_BOOST = 10;

    private DisplayUtil() {
    }

    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Sets the view's margins to the first four values and its padding to the last four.
     */
    public static void applyInsetMargins(View view, int left, int top, int right, int bottom,
                                         int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public static void applyInsetPadding(View view, int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }

    /**
     * Shows the system bars when showBars is set, else hides them over the player.
     */
    public static void setImmersiveMode(Activity activity, View view, boolean showBars) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            if (controller == null)
                return;
            if (showBars)
                controller.show(WindowInsets.Type.systemBars());
            else
                controller.hide(WindowInsets.Type.systemBars());
            return;
        }
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!showBars)
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE;
        view.setSystemUiVisibility(flags);
    }

    public static boolean isPipSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * The video's shape as shown: rotated sizes are swapped and non-square pixels are applied.
     */
    public static Rational getAspectRatio(Format format) {
        int width = format.width;
        int height = format.height;
        if (format.rotationDegrees == 90 || format.rotationDegrees == 270) {
            width = format.height;
            height = format.width;
        }
        return new Rational(Math.round(width * format.pixelWidthHeightRatio), height);
    }

    /**
     * Shows a short message over the video; it hides by itself.
     */
    public static void showOverlayMessage(PlayerControls playerView, String message) {
        playerView.showSeekOverlay();
        playerView.setCustomErrorMessage(message);
    }

    /**
     * A seek offset with its sign: 10000 gives "+0:10", -65000 gives "-1:05".
     */
    public static String formatSeekDelta(long deltaMs) {
        return (deltaMs < 0 ? "-" : "+") + formatTimestamp(Math.abs(deltaMs));
    }

    public static String formatTimestamp(long positionMs) {
        StringBuilder builder = new StringBuilder();
        return Util.getStringForTime(builder, new Formatter(builder, Locale.getDefault()), positionMs);
    }

    /**
     * Raises or lowers the music volume one step and shows the level on the player view. A raise
     * at the highest step adds loudness through the player's LoudnessEnhancer instead, when
     * canBoost is set or loudness was added already; a lower takes that loudness off first. The
     * level is shown highlighted while loudness is added.
     */
    public static void handleVolumeKey(Context context, AudioManager audioManager, PlayerControls playerView,
                                       boolean raise, boolean canBoost, boolean showLevel) {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        LoudnessEnhancer enhancer = MediaPlayerActivity.loudnessEnhancer;
        if (raise && enhancer != null && volume >= maxVolume && (canBoost || boostLevel > 0)) {
            boostLevel = Math.min(boostLevel + 1, MAX_BOOST);
        } else if (!raise && boostLevel > 0) {
            boostLevel--;
        } else {
            volume = Math.max(0, Math.min(maxVolume, volume + (raise ? 1 : -1)));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        if (enhancer != null) {
            try {
                // 2 dB a step.
                enhancer.setTargetGain(boostLevel * 200);
                enhancer.setEnabled(boostLevel > 0);
            } catch (RuntimeException ignored) {
            }
        }
        if (showLevel) {
            playerView.showVolume();
            playerView.setHighlight(boostLevel > 0);
            playerView.setCustomErrorMessage(" " + (volume + boostLevel));
        }
    }
}
