/*
 * Unlocks the app with a four-digit passcode checked by the passcode lock that AdInitializer
 * holds. A match returns RESULT_OK, resets the failure counters, clears the application's
 * playback-paused flag and finishes. A mismatch shakes the root view, records the attempt, empties
 * the inputs and shows the error state. Back cancels the unlock and leaves for the home screen.
 */
package com.lornelio.moviebox.passcode;

import app.ads.AdInitializer;

import app.media.PrefsHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;

public class PasscodeUnlockActivity extends AbstractPasscodeKeyboardActivity {
    @Override
    protected void onPasscodeComplete() {
        // Joins the fields in order, so digits 1, 2, 3 and 4 give "1234"; string concatenation
        // converts the last field's text without an explicit toString.
        String code = digitInput1.getText().toString() + digitInput2.getText().toString() + digitInput3.getText().toString() + digitInput4.getText();
        if (AdInitializer.getInstance().getPasscodeLock().checkPasscode(code)) {
            setResult(Activity.RESULT_OK);
            // A correct code zeroes the stored wrong-attempt count and retry time in the MovieBox
            // preferences, so earlier failures stop counting.
            PrefsHelper.setIntPref(this, "MovieBox", "passcode_wrong_count", 0);
            PrefsHelper.setIntPref(this, "MovieBox", "passcode_retry_time", 0);
            MovieBoxApplication.getInstance().setPlaybackPaused(false);
            finish();
            return;
        }
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                Animation shakeAnim = AnimationUtils.loadAnimation(
                        PasscodeUnlockActivity.this, R.anim.shake);
                View v = PasscodeUnlockActivity.this.findViewById(R.id.root_textview);
                v.startAnimation(shakeAnim);
                // The failure is recorded, then all four fields are emptied and the first
                // refocused so the next try starts clean.
                PasscodeUnlockActivity.this.recordWrongAttempt();
                digitInput1.setText("");
                digitInput2.setText("");
                digitInput3.setText("");
                digitInput4.setText("");
                digitInput1.requestFocus();
            }
        });
        showPasscodeError(true);
    }

    @Override
    public void onBackPressed() {
        prepareExit();
        AdInitializer.getInstance().getPasscodeLock().onUnlockCancelled();
        // The home intent takes the user out of the app instead of back to the screen this one was
        // covering.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
        MovieBoxApplication.getInstance().setPlaybackPaused(false);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The error indicator starts hidden until a wrong code is entered.
        showPasscodeError(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
