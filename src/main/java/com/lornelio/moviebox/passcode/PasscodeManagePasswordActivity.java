package com.lornelio.moviebox.passcode;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.lornelio.moviebox.R;

import app.ads.AdInitializer;

/**
 * Sets (extra "type" 0), removes (1) or changes (2) the app's passcode. Removing and changing
 * first ask for the current code (the "message" extra, if any, is that prompt); a new code is
 * asked twice. RESULT_OK once done; Back leaves the passcode as it was.
 */
public class PasscodeManagePasswordActivity extends AbstractPasscodeKeyboardActivity {
    private int type = 0;
    private boolean verified = false;
    // The new code entered once, waiting for its confirmation
    private String newCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", 0);
        String message = getIntent().getStringExtra("message");
        if (type == 0) {
            setPrompt(getString(R.string.passcode_enter_new));
        } else {
            setPrompt(TextUtils.isEmpty(message) ? getString(R.string.passcode_enter_current) : message);
        }
        showPasscodeError(false);
    }

    @Override
    protected void onPasscodeComplete() {
        String code = digitInput1.getText().toString() + digitInput2.getText() + digitInput3.getText() + digitInput4.getText();
        AdInitializer.PasscodeManager manager = AdInitializer.getInstance().getPasscodeManager();
        boolean error = false;
        if (type != 0 && !verified) {
            if (!manager.checkPassword(code)) {
                error = true;
            } else if (type == 1) {
                manager.removePassword();
                finishWithResult();
                return;
            } else {
                verified = true;
                setPrompt(getString(R.string.passcode_enter_new));
            }
        } else if (newCode == null) {
            newCode = code;
            setPrompt(getString(R.string.passcode_confirm_new));
        } else if (newCode.equals(code)) {
            manager.setPassword(code);
            finishWithResult();
            return;
        } else {
            // The two entries differ: the new code is asked again from the start.
            newCode = null;
            error = true;
            setPrompt(getString(R.string.passcode_enter_new));
        }
        showPasscodeError(error);
        digitInput1.setText("");
        digitInput2.setText("");
        digitInput3.setText("");
        digitInput4.setText("");
        digitInput1.requestFocus();
    }

    private void setPrompt(String prompt) {
        ((TextView) findViewById(R.id.passcode_prompt)).setText(prompt);
    }

    private void finishWithResult() {
        prepareExit();
        setResult(Activity.RESULT_OK);
        finish();
    }
}
