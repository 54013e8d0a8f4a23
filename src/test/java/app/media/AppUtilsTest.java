/*
 * Checks AppUtils' size and duration formatting and its URL checks as plain input/output pairs.
 * Robolectric supplies the Context that formatDuration takes.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sizes and durations as the content lists show them, and the URLs a download accepts. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void sizesAndDurationsShownInTheLists() {
        assertEquals("512.00 B", AppUtils.formatSize(512));
        // Sizes use steps of 1024 and two decimals: 1536 / 1024 = 1.50 KB, and 2 × 1024³ shows as
        // 2.00 GB.
        assertEquals("1.50 KB", AppUtils.formatSize(1536));
        assertEquals("2.00 GB", AppUtils.formatSize(2f * 1024 * 1024 * 1024));

        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1:05", AppUtils.formatDuration(context, 65f));
        // 3725 s is 1 h 2 min 5 s. The hour field appears only past an hour, and minutes are
        // zero-padded only after it, unlike "1:05".
        assertEquals("1:02:05", AppUtils.formatDuration(context, 3725f));
    }

    @Test
    public void urlsAcceptedOrRefused() {
        assertTrue(AppUtils.isValidUrl("https://example.com/video.mp4"));
        assertFalse(AppUtils.isValidUrl("example video"));
        assertFalse(AppUtils.isValidUrl(null));

        // HLS segments named relative to their playlist are resolved before download.
        assertTrue(AppUtils.isAbsoluteUrl("https://cdn.example.com/live/0001.ts"));
        // A bare file name and a root-relative path both count as not absolute. Only the URL with
        // a scheme and host passes.
        assertFalse(AppUtils.isAbsoluteUrl("0001.ts"));
        assertFalse(AppUtils.isAbsoluteUrl("/live/0001.ts"));
    }
}
