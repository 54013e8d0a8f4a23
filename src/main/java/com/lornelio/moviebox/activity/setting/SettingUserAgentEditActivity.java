/*
 * Edits the custom user-agent string and saves it. init wires a text watcher and an editor-action
 * listener, hides the save item, schedules a synthetic tap to focus the field, and loads the
 * stored custom string. Saving, from the menu item or the keyboard, stores the text, switches the
 * selected user-agent index to the custom slot 4, broadcasts the change and returns RESULT_OK, so
 * the list screen closes as well. Empty text is never saved.
 */
package com.lornelio.moviebox.activity.setting;

import app.theme.ThemeColors;

import app.media.PrefsHelper;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;

public class SettingUserAgentEditActivity extends BaseActivity {
    /**
     * Assigned in init. The other methods read it without a null check, so they rely on onCreate
     * having run first.
     */
    private EditText inputField = null;

    public void setupToolbar() {
        this.toolbarTitle.setText(getString(R.string.common_title_edit));
        this.toolbar.setNavigationIcon(R.drawable.icon_nav_back);
        this.toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(androidx.core.content.ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes())));
        setContentView(R.layout.activity_setting_user_agent_edit);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean onCreateOptionsMenu = super.onCreateOptionsMenu(menu);
        // The base class's title menu item is relabeled as the save action.
        setTitleText(getString(R.string.common_button_title_save));
        return onCreateOptionsMenu;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // R.id.action_title is the base class's title item, used here as Save.
        if (menuItem.getItemId() == R.id.action_title) {
            hideSoftKeyboard(this.inputField);
            saveUserAgent();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void init() {
        this.inputField = (EditText) findViewById(R.id.editText_1);
        // Both callbacks show the save item only while the field has text. The watcher is added
        // before the stored value is set below, so loading a non-empty saved string also triggers
        // it.
        this.inputField.addTextChangedListener(new TextWatcher() {
            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable editable) {
                SettingUserAgentEditActivity.this.setSaveMenuVisible(!editable.toString().isEmpty());
            }

            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                SettingUserAgentEditActivity.this.setSaveMenuVisible(!text.isEmpty());
            }
        });
        this.inputField.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditorAction(textView, actionId, keyEvent));
        setupToolbar();
        // Starts hidden. setSaveMenuVisible does nothing while titleMenuItem is still null.
        setSaveMenuVisible(false);
        // new Handler() binds to the current thread's looper, the main thread here, so the
        // synthetic tap runs on the UI thread 200 ms after init.
        new Handler().postDelayed(() -> simulateTouch(), 200L);
        this.inputField.setText(PrefsHelper.getStringPref(this.context, "MovieBox", "CustomUserAgent", ""));
    }

    /**
     * Returns true when it handled the action, so the IME takes no further action. Any other
     * action returns false.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The IME actions Go, Search, Send, Next and Done all save.
        if (actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_SEND && actionId != EditorInfo.IME_ACTION_SEARCH && (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER || keyEvent.getAction() != KeyEvent.ACTION_DOWN)) {
            return false;
        }
        // Reached for the listed IME actions or for an Enter key-down event; Enter key-up and
        // other keys return false above.
        hideSoftKeyboard(textView);
        saveUserAgent();
        return true;
    }

    // Taps the input field so that it takes focus
    private void simulateTouch() {
        // A down and an up event, delivered at (0, 0) in the field's own coordinates.
        this.inputField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
        this.inputField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
    }

    private void saveUserAgent() {
        String userAgent = this.inputField.getText().toString();
        // Empty input is ignored: nothing is stored and the screen stays open.
        if (TextUtils.isEmpty(userAgent)) {
            return;
        }
        hideSoftKeyboard(this.inputField);
        // Index 4 is the custom entry's position in the user-agent list, so saving here also
        // selects it.
        PrefsHelper.setIntPref(this.context, "MovieBox", "UserAgent", 4);
        PrefsHelper.setStringPref(this.context, "MovieBox", "CustomUserAgent", userAgent);
        sendUserAgentChangedBroadcast();
        // The list screen's launcher callback sees RESULT_OK and closes that screen too.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Back leaves without setting a result, so the list screen stays open.
     */
    private void onNavigationClick(View view) {
        finish();
    }

    private void sendUserAgentChangedBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.setting.user.agent");
        intent.setPackage("com.lornelio.moviebox");
        this.context.sendBroadcast(intent);
    }

    private void setSaveMenuVisible(boolean visible) {
        MenuItem menuItem = this.titleMenuItem;
        if (menuItem == null) {
            return;
        }
        menuItem.setVisible(visible);
    }
}
