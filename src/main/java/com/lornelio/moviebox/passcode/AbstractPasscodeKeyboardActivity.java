package com.lornelio.moviebox.passcode;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lornelio.moviebox.R;

import app.media.PrefsHelper;

/**
 * A screen that takes a four-digit passcode, one digit a field: each digit moves the focus to the
 * next field, and the fourth calls onPasscodeComplete, where the subclass checks the code.
 */
public abstract class AbstractPasscodeKeyboardActivity extends AppCompatActivity {
    protected EditText digitInput1;
    protected EditText digitInput2;
    protected EditText digitInput3;
    protected EditText digitInput4;

    protected abstract void onPasscodeComplete();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_keyboard);
        digitInput1 = findViewById(R.id.digit_input_1);
        digitInput2 = findViewById(R.id.digit_input_2);
        digitInput3 = findViewById(R.id.digit_input_3);
        digitInput4 = findViewById(R.id.digit_input_4);
        EditText[] digits = {digitInput1, digitInput2, digitInput3, digitInput4};
        for (int i = 0; i < digits.length; i++) {
            EditText next = i + 1 < digits.length ? digits[i + 1] : null;
            digits[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing a field (a wrong code) moves nothing.
                    if (s.length() == 0) {
                        return;
                    }
                    if (next != null) {
                        next.requestFocus();
                    } else {
                        onPasscodeComplete();
                    }
                }
            });
        }
        digitInput1.requestFocus();
    }

    protected void showPasscodeError(boolean show) {
        findViewById(R.id.passcode_error).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    // Counts the wrong codes entered and keeps the time of the last one; a right code resets both.
    protected void recordWrongAttempt() {
        PrefsHelper.setIntPref(this, "MovieBox", "passcode_wrong_count", PrefsHelper.getIntPref(this, "MovieBox", "passcode_wrong_count", 0) + 1);
        PrefsHelper.setIntPref(this, "MovieBox", "passcode_retry_time", (int) (System.currentTimeMillis() / 1000));
    }

    // Hides the keyboard before the screen is left.
    protected void prepareExit() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(digitInput1.getWindowToken(), 0);
    }
}
