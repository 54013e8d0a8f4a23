/*
 * Shows storage figures and the app version in a static screen, filled once by init after the
 * layout is set.
 */
package com.lornelio.moviebox.activity.setting;

import app.theme.ThemeColors;

import app.media.AppUtils;
import app.media.StorageHelper;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.application.MovieBoxApplication;

import java.io.File;

public class SettingInfoActivity extends BaseActivity {

    /**
     * Total and available space come straight from StorageHelper. The app's own usage is the APK
     * size plus the size of the download directory, and all three are formatted by
     * AppUtils.formatSize. The version reads as name followed by the code in parentheses.
     */
    private void init() {
        setupToolbar();
        ((TextView)findViewById(R.id.tv_total_storage)).setText(AppUtils.formatSize(StorageHelper.getInstance(context).getTotalSpace()));
        ((TextView)findViewById(R.id.tv_available_storage)).setText(AppUtils.formatSize(StorageHelper.getInstance(context).getAvailableSpace()));
        ((TextView)findViewById(R.id.tv_store_storage)).setText(AppUtils.formatSize(StorageHelper.getInstance(context).getApkSize() + StorageHelper.getInstance(context).getFolderSize(new File(StorageHelper.getInstance(context).getDownloadDir()))));
        ((TextView)findViewById(R.id.tv_version)).setText(MovieBoxApplication.getInstance().getVersionName() + " (" + MovieBoxApplication.getInstance().getVersionCode() + ")");
    }

    private void onBackClicked(View view) {
        finish();
    }

    public void setupToolbar() {
        toolbarTitle.setText(getString(2131951936));
        toolbar.setNavigationIcon(2131231360);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes())));

        // The layout must be set before init, because init looks up its text views by id.
        setContentView(2131558449);
        init();

    }

}
