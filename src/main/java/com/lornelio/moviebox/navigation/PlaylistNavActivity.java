/*
 * Hosts the playlist screens: PlaylistActivity is the unanimated bottom screen, and navigate
 * pushes an image viewer, a create screen, a detail screen or an add-content screen by action id.
 * Unknown ids do nothing. The detail and add-content screens both receive the "PlaylistInfo"
 * parcelable from nextIntent when it is present.
 */
package com.lornelio.moviebox.navigation;

import android.content.Intent;
import android.os.Bundle;

import com.lornelio.moviebox.ImageViewerActivity;
import com.lornelio.moviebox.PlaylistActivity;
import com.lornelio.moviebox.PlaylistAddActivity;
import com.lornelio.moviebox.PlaylistAddContentActivity;
import com.lornelio.moviebox.PlaylistDetailActivity;
import com.lornelio.moviebox.data.PlaylistData;

public class PlaylistNavActivity extends BaseNavActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainActivity = new Intent(this, PlaylistActivity.class);
        pushActivity("PlaylistActivity", mainActivity, false);
    }

    @Override
    public void navigate(int actionId, Intent nextIntent, boolean animated) {
        switch (actionId) {
            // The same id as ContentNavActivity's image-viewer case; the tag
            // "PlaylistImageViewerActivity" keeps the generated ids apart from that host's.
            case 28708:
            { //목록사진감상
                Intent nextActivity = new Intent(this, ImageViewerActivity.class);
                if (nextIntent != null) {
                    int nPlayIdx = nextIntent.getIntExtra("PlayIdx", 0);
                    nextActivity.putExtra("PlayIdx", nPlayIdx);
                }
                // Pushed without animation regardless of the animated argument.
                pushActivity("PlaylistImageViewerActivity", nextActivity, false);
            }
            break;
            case 28721:
            { //목록생성
                Intent nextActivity = new Intent(this, PlaylistAddActivity.class);
                pushActivity("PlaylistAddActivity", nextActivity, animated);
            }
            break;
            case 28722:
            { //목록상세
                Intent nextActivity = new Intent(this, PlaylistDetailActivity.class);
                if (nextIntent != null) {
                    // Copied under the same key, so with no caller intent the detail screen gets
                    // no "PlaylistInfo" extra.
                    PlaylistData playlistData = nextIntent.getParcelableExtra("PlaylistInfo");
                    nextActivity.putExtra("PlaylistInfo", playlistData);
                }
                pushActivity("PlaylistDetailActivity", nextActivity, animated);
            }
            break;
            case 28723:
            { //목록내용추가
                Intent nextActivity = new Intent(this, PlaylistAddContentActivity.class);
                if (nextIntent != null) {
                    PlaylistData playlistData = nextIntent.getParcelableExtra("PlaylistInfo");
                    nextActivity.putExtra("PlaylistInfo", playlistData);
                }
                pushActivity("PlaylistAddContentActivity", nextActivity, animated);
            }
            break;
        }
    }
}
