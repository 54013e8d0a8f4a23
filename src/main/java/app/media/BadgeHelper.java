package app.media;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The count on the launcher icon. ShortcutBadger knows how each launcher takes it; on a launcher
 * it does not know, nothing is shown.
 */
public class BadgeHelper {
    public static void setBadgeCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public static void removeBadge(Context context) {
        ShortcutBadger.removeCount(context);
    }
}
