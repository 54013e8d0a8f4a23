/*
 * Hosts the content screens: ContentActivity is the unanimated bottom screen, and navigate pushes
 * sort, add-to-playlist or image-viewer screens by action id, ignoring unknown ids. Each case
 * copies only its own named extra from nextIntent, and only when nextIntent is non-null.
 */
package com.lornelio.moviebox.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.lornelio.moviebox.ContentActivity;
import com.lornelio.moviebox.ContentToPlaylistActivity;
import com.lornelio.moviebox.ImageViewerActivity;
import com.lornelio.moviebox.SortActivity;

import java.util.ArrayList;

public class ContentNavActivity extends BaseNavActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent nextActivity = new Intent(this, ContentActivity.class);
        pushActivity("ContentActivity", nextActivity, false);
    }

    @Override
    public void navigate(int actionId, Intent nextIntent, boolean animated) {
        switch (actionId) {
            case 28705:
            { //내용정렬
                Intent nextActivity = new Intent(this, SortActivity.class);
                pushActivity("SortActivity", nextActivity, animated);
            }
            break;
            case 28707:
            { //내용목록추가
                Intent nextActivity = new Intent(this, ContentToPlaylistActivity.class);
                if (nextIntent != null) {
                    // The selected items pass through as a Parcelable list under the same
                    // "SelectedContents" key.
                    ArrayList<Parcelable> selectedContentList = nextIntent.getParcelableArrayListExtra("SelectedContents");
                    nextActivity.putParcelableArrayListExtra("SelectedContents", selectedContentList);
                }
                pushActivity("ContentToPlaylistActivity", nextActivity, animated);
            }
            break;
            case 28708:
            { //내용화상감상
                Intent nextActivity = new Intent(this, ImageViewerActivity.class);
                if (nextIntent != null) {
                    // A missing "PlayIdx" becomes 0, so the viewer then receives index 0.
                    int nPlayIdx = nextIntent.getIntExtra("PlayIdx", 0);
                    nextActivity.putExtra("PlayIdx", nPlayIdx);
                }
                // The image viewer is pushed without animation whatever the caller asked, under a
                // tag distinct from the playlist host's viewer.
                pushActivity("ContentImageViewerActivity", nextActivity, false);
            }
            break;
        }
    }
}
