/*
 * Shows storage and version details on a static screen: total, available and used sizes, each
 * passed through AppUtils.format, and the version as its name followed by its code in parentheses.
 * The values are read once in init, called from onCreate after setContentView, so they do not
 * refresh while the screen stays open.
 */
package com.lornelio.moviebox;

import drawable.DrawableWrapper;
import util.AppUtils;
import util.FileManager;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.lornelio.moviebox.application.MovieBoxApplication;

import java.io.File;

public class SettingInfoActivity extends BaseActivity
{

    /**
     * The back button leaves through setNavMode(true), like the other settings screens.
     */
    private void onBackClicked(View view)
    {
        setNavMode(true);
    }

    private void init()
    {
        bannerHolder.setTitle(getString(R.string.string_text_data));

        bannerHolder.rightButton.setVisibility(View.INVISIBLE);
        bannerHolder.menuButton.setVisibility(View.GONE);
        bannerHolder.backButton.setVisibility(View.VISIBLE);
        bannerHolder.backButton.setImageDrawable(new DrawableWrapper(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_left_arrow, getTheme()), null, null));
        bannerHolder.backButton.setOnClickListener((View view)->{
            onBackClicked(view);
        });

        TextView textView = (TextView)findViewById(R.id.total_space_size);
        textView.setText(AppUtils.format(FileManager.getInstance(context).getTotalSize()));
        textView = (TextView)findViewById(R.id.available_space_size);
        textView.setText(AppUtils.format(FileManager.getInstance(context).getAvailableSize()));
        // Used space is the app size plus the cache folder
        textView = (TextView)findViewById(R.id.used_space_size);
        // The cache size is the getFolderSize total for the path returned by getCachePath, added
        // to getAppSize before formatting.
        textView.setText(AppUtils.format(FileManager.getInstance(context).getAppSize() + FileManager.getInstance(context).getFolderSize(new File(FileManager.getInstance(context).getCachePath()))));
        textView = (TextView)findViewById(R.id.version);
        textView.setText(MovieBoxApplication.getInstance().getVersionName() + " (" + MovieBoxApplication.getInstance().getVersionCode() + ")");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_data);
        init();
    }
}
