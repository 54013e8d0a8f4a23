/*
 * Hosts the browser screens: BrowserActivity is pushed without animation as the bottom screen, and
 * navigate pushes one of three screens for known action ids. Unknown ids do nothing. Only the
 * save-file screen gets data from the caller, a single "download_info" parcelable copied from
 * nextIntent.
 */
package com.lornelio.moviebox.navigation;

import android.content.Intent;
import android.os.Bundle;

import com.lornelio.moviebox.BookmarkActivity;
import com.lornelio.moviebox.BrowserActivity;
import com.lornelio.moviebox.BrowserFileSaveActivity;
import com.lornelio.moviebox.HistoryActivity;
import com.lornelio.moviebox.data.DownloadingGroupEntity;

public class BrowserNavActivity extends BaseNavActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainActivity = new Intent(this, BrowserActivity.class);
        // The bottom screen is pushed unanimated with tag "BrowserActivity", so its id is
        // "BrowserActivity0" when the counter starts at 0.
        pushActivity("BrowserActivity", mainActivity, false);
    }

    @Override
    public void navigate(int actionId, Intent nextIntent, boolean animated) {
        switch (actionId) {
            case 28673:
            { //즐겨찾기
                Intent nextActivity = new Intent(this, BookmarkActivity.class);
                pushActivity("BookmarkActivity", nextActivity, animated);
            }
            break;
            case 28674:
            { //과거기록
                Intent nextActivity = new Intent(this, HistoryActivity.class);
                pushActivity("HistoryActivity", nextActivity, animated);
            }
            break;
            case 28675:
            {
                Intent nextActivity = new Intent(this, BrowserFileSaveActivity.class);
                // Without a caller intent the save screen is pushed with no "download_info" extra;
                // any other extras on nextIntent are never copied.
                if (nextIntent != null) {
                    DownloadingGroupEntity downloadingGroupEntity = nextIntent.getParcelableExtra("download_info");
                    nextActivity.putExtra("download_info", downloadingGroupEntity);
                }
                pushActivity("BrowserFileSaveActivity", nextActivity, animated);
            }
            break;
        }
    }
}
