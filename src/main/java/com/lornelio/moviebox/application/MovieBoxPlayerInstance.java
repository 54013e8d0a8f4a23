/*
 * Lazily creates one shared LibVLC engine and one MediaPlayer built on it, keeping both in static
 * fields for the whole process. Both accessors are synchronized on the class, so concurrent first
 * calls build each object only once. Either accessor can be called first, because get() creates
 * the LibVLC with the same "-vvv" option when getVLC() has not run yet.
 */
package com.lornelio.moviebox.application;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;

public class MovieBoxPlayerInstance {
    private static MediaPlayer sMediaPlayer;
    private static LibVLC sLibVLC;

    public synchronized static MediaPlayer get() throws IllegalStateException {
        if (sMediaPlayer == null) {
            if (sLibVLC == null) {
                ArrayList<String> options = new ArrayList<String>();
                options.add("-vvv");
                sLibVLC = new LibVLC(MovieBoxApplication.getContext(), options);
            }
            sMediaPlayer = new MediaPlayer(sLibVLC);
        }

        return sMediaPlayer;
    }

    public synchronized static LibVLC getVLC() {
        if (sLibVLC == null) {
            ArrayList<String> options = new ArrayList<String>();
            options.add("-vvv");
            sLibVLC = new LibVLC(MovieBoxApplication.getContext(), options);
        }

        return sLibVLC;
    }
}
