/*
 * Edits the custom User-Agent text and, on confirm, stores it together with UserAgent index 4.
 * init attaches a text watcher that shows the banner confirm button only while the box has text,
 * sets up the banner, fills the box with the saved CustomUserAgent, and after 200 ms simulates a
 * tap on the box. Confirm can come from the banner button, an IME action or the Enter key. Both
 * paths go through saveCustomAgent, which ignores empty text and otherwise saves, broadcasts and
 * calls navActivity.goBack().
 */
package com.lornelio.moviebox;

import com.lornelio.moviebox.utils.PrefUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.graphics.DrawableWrapper;

/**
 * 设置 - 自定义 User-Agent 录入页。
 * 确认后把内容保存为 CustomUserAgent，并把 UA 索引切换为 4。
 */
public class SettingUserAgentEditActivity extends BaseActivity
{
    private EditText editText = null;

    // 输入框内容非空时才显示右上角"确认"按钮。
    private void setConfirmVisible(boolean bl)
    {
        if (bl)
        {
            this.bannerHolder.actionButton.setVisibility(View.VISIBLE);
            return;
        }

        this.bannerHolder.actionButton.setVisibility(View.GONE);
    }

    private void saveCustomAgent()
    {
        // Empty text returns before anything is written, so confirming an empty box does nothing.
        // Both callers hide the keyboard before calling, which this early return would otherwise
        // skip.
        String userAgent = this.editText.getText().toString();
        if (TextUtils.isEmpty(userAgent))
        {
            return;
        }

        this.hideSoftKeyboard(this.editText);
        // Both keys are written before the broadcast, so receivers find index 4 with its text
        // already stored.
        PrefUtils.putInt(this.context, "MovieBox", "UserAgent", 4);
        PrefUtils.putString(this.context, "MovieBox", "CustomUserAgent", userAgent);
        this.sendChangedBroadcast();
        this.navActivity.goBack();
    }

    private boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
    {
        // Accepted triggers are GO, SEARCH, SEND, NEXT, DONE, or any key event whose code is
        // Enter. Anything else returns false so the editor keeps its default handling, while true
        // marks the action as consumed.
        if (i != EditorInfo.IME_ACTION_GO)
        {
            if (i != EditorInfo.IME_ACTION_SEARCH
                && i != EditorInfo.IME_ACTION_SEND && i != EditorInfo.IME_ACTION_NEXT && i
                != EditorInfo.IME_ACTION_DONE
                && (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER))
            {
                return false;
            }
        }

        this.hideSoftKeyboard(textView);
        this.saveCustomAgent();

        return true;
    }

    private void onConfirmClick(View view)
    {
        this.hideSoftKeyboard(this.editText);
        this.saveCustomAgent();
    }

    private void onBackClick(View view)
    {
        this.setNavMode(true);
    }

    // 模拟一次点击，让输入框获得焦点。
    private void performEditTap()
    {
        // A DOWN followed by an UP at (0,0), both stamped with the current uptime, is delivered to
        // the box as one tap.
        this.editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        this.editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void sendChangedBroadcast()
    {
        Intent intent = new Intent();
        intent.setAction("com.lornelio.moviebox.setting.user.agent");
        this.context.sendBroadcast(intent);
    }

    private void init()
    {
        this.editText = (EditText) findViewById(R.id.edittext);
        this.editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // Both callbacks recompute visibility from the full current text, so calling it
                // twice per edit gives the same answer.
                SettingUserAgentEditActivity.this.setConfirmVisible(
                    !editable.toString().isEmpty());
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
                SettingUserAgentEditActivity.this.setConfirmVisible(!charSequence.toString().isEmpty());
            }
        });
        this.editText.setOnEditorActionListener(this::onEditorAction);

        this.bannerHolder.menuButton.setVisibility(View.INVISIBLE);
        // The button is made visible here but hidden again by setConfirmVisible(false) below. The
        // setText at the end then fires the watcher, so the button shows only if the saved text is
        // non-empty.
        this.bannerHolder.actionButton.setVisibility(View.VISIBLE);
        this.bannerHolder.titleText.setText(this.getString(R.string.add_user_agent));
        this.bannerHolder.actionButton.setText(this.getString(R.string.app_confirm));
        this.bannerHolder.actionButton.setOnClickListener(this::onConfirmClick);

        this.bannerHolder.leftButton.setVisibility(View.VISIBLE);
        this.bannerHolder.leftButton.setImageDrawable(new DrawableWrapper(
            ResourcesCompat.getDrawable(this.getResources(), R.drawable.ic_back, this.getTheme()), null, null));
        this.bannerHolder.leftButton.setOnClickListener(this::onBackClick);

        this.setConfirmVisible(false);

        // The Handler is created on the thread running onCreate, so the tap runs on that thread
        // 200 ms later instead of inside init.
        new Handler().postDelayed(this::performEditTap, 200);

        // When no custom text has been saved, the box starts empty and the confirm button stays
        // hidden.
        String defCustomUserAgent = PrefUtils.getString(this.context, "MovieBox", "CustomUserAgent", "");
        this.editText.setText(defCustomUserAgent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_setting_user_agent_edit);

        this.init();
    }
}
