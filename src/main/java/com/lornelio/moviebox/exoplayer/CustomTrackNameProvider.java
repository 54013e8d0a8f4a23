package com.lornelio.moviebox.exoplayer;

import android.content.res.Resources;

import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;

/**
 * Names the audio and subtitle tracks in the player's track menus.
 */
public class CustomTrackNameProvider extends DefaultTrackNameProvider {

    public CustomTrackNameProvider(Resources resources) {
        super(resources);
    }
}
