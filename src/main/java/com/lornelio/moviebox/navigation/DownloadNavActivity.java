/*
 * Hosts the download screens: DownloadActivity is the unanimated bottom screen, and two action ids
 * push the URL-entry screen or the file-save screen. Unknown ids do nothing. The file-save case
 * forwards four extras one by one from nextIntent.
 */
package com.lornelio.moviebox.navigation;

import android.content.Intent;
import android.os.Bundle;

import com.lornelio.moviebox.DownloadActivity;
import com.lornelio.moviebox.DownloadFileSaveActivity;
import com.lornelio.moviebox.DownloadViaUrlActivity;

public class DownloadNavActivity extends BaseNavActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainActivity = new Intent(this, DownloadActivity.class);
        pushActivity("DownloadActivity", mainActivity, false);
    }

    @Override
    public void navigate(int actionId, Intent nextIntent, boolean animated) {
        switch (actionId) {
            case 28689: {
                Intent nextActivity = new Intent(this, DownloadViaUrlActivity.class);
                pushActivity("DownloadViaUrlActivity", nextActivity, animated);
            }
            break;
            case 28690:
            {
                Intent nextActivity = new Intent(this, DownloadFileSaveActivity.class);
                // Only these four keys are copied. A missing string extra is put as null, and a
                // missing "file_size" becomes 0.
                if (nextIntent != null) {
                    String url = nextIntent.getStringExtra("url");
                    String title = nextIntent.getStringExtra("title");
                    String mimeType = nextIntent.getStringExtra("mime-type");
                    long fileSize = nextIntent.getLongExtra("file_size", 0L);
                    nextActivity.putExtra("url", url);
                    nextActivity.putExtra("title", title);
                    nextActivity.putExtra("mime-type", mimeType);
                    nextActivity.putExtra("file_size", fileSize);
                }
                pushActivity("DownloadFileSaveActivity", nextActivity, animated);
            }
            break;
        }
    }
}
