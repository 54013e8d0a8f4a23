/*
 * Keeps a brightness level of -1 (system default) or 0 to 30, steps it by one on each swipe,
 * applies it to the hosting activity's window and shows the new value on the player controls.
 */
package com.lornelio.moviebox.exoplayer;

import android.app.Activity;
import android.view.WindowManager;

/**
 * A class to manage Window content brightness.
 */

class BrightnessController {

    private final Activity activity;
    /**
     * Holds -1 while the window follows the system brightness; any other value lies in 0 to 30 and
     * is mapped through toBrightness.
     */
    public int brightnessLevel = -1;//-1 is auto

    public BrightnessController(Activity hostingActivity) {
        activity = hostingActivity;
    }

    /**
     * Updates the Brightness level to align with the user's selection.
     */
    public void stepBrightness(PlayerControls controls,
                               boolean isUpSwipe, boolean allowOff) {
        int level;
        if (isUpSwipe) {
            level = brightnessLevel + 1;
        } else {
            level = brightnessLevel - 1;
        }

        // A step below 0 becomes -1 only when allowOff is true; otherwise a step outside 0 to 30
        // is ignored and the level stays where it was.
        if (allowOff && level < 0) {
            brightnessLevel = -1;
        } else if (level >= 0 && level <= 30) {
            brightnessLevel = level;
        }

        // The window is left unchanged when the level is -1 but allowOff is false.
        if (brightnessLevel == -1 && allowOff) {
            setScreenBrightness(-1f);
        } else if (brightnessLevel != -1) {
            setScreenBrightness(toBrightness(brightnessLevel));
        }
        controls.setHighlight(false);

        // The auto label is shown only for -1 with allowOff; every other case shows the number
        // after a leading space.
        if (brightnessLevel == -1 && allowOff) {
            controls.showAuto();
            controls.setCustomErrorMessage("");
        } else {
            controls.showLevel();
            controls.setCustomErrorMessage(" " + brightnessLevel);
        }
    }

    public float getScreenBrightness() {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    /**
     * @param level brightnessLevel 0-30
     * @return brightness 0-1
     */
    float toBrightness(int level) {
        // Squares a linear ramp so low levels change slowly: level 0 gives 0.064² ≈ 0.004, level
        // 15 gives 0.532² ≈ 0.283, level 30 gives 1.0² = 1.0.
        double brightness = level * .0312 + 0.064;
        return (float) (brightness * brightness);
    }

    /**
     * A value of -1f tells the window to use the system brightness instead of its own override.
     */
    public void setScreenBrightness(float screenBrightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = screenBrightness;
        activity.getWindow().setAttributes(params);
    }
}
