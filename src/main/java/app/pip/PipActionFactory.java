/*
 * One static method turns an icon, title, description and the PendingIntent it fires into a
 * RemoteAction; the private constructor prevents instances.
 */
package app.pip;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;

/**
 * Builds the actions shown in the picture-in-picture window.
 */
public final class PipActionFactory {

    private PipActionFactory() {
    }

    public static RemoteAction create(Icon icon, CharSequence title, CharSequence description, PendingIntent intent) {
        return new RemoteAction(icon, title, description, intent);
    }
}
