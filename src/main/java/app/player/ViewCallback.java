/*
 * Receives a render host together with its video container view.
 */
package app.player;

import android.view.View;

public interface ViewCallback {
    void onBound(RenderHost host, View videoContainer);
}
