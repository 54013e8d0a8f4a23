/*
 * Tests two helpers without an Android runtime. PlaylistFiles reads the duration of HLS playlists
 * written into a JUnit temporary folder, and DateFormatter formats a countdown and a back-dated
 * day.
 */
package app.media;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The durations and dates the lists show, as ContentListFragment, the player and PlaylistStore ask for them. */
public class MediaHelpersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes UTF-8 text to a new file in the rule's folder, which the rule removes after each
     * test.
     */
    private File write(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void downloadedPlaylistDurationIsTheSumOfItsSegments() throws Exception {
        File media = write("index.m3u8", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                + "#EXTINF:10.0,\n0000.ts\n#EXTINF:10.0,\n0001.ts\n#EXTINF:5.5,\n0002.ts\n#EXT-X-ENDLIST\n");
        // The sum of the EXTINF values is 10.0 + 10.0 + 5.5 = 25.5. TARGETDURATION and the other
        // tags are not added.
        assertEquals(25.5f, PlaylistFiles.getPlaylistDuration(media), 0.001f);

        // A master playlist lists streams, not segments: no duration.
        File master = write("master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1280000\nlow/index.m3u8\n");
        // Only STREAM-INF lines and a child path, no EXTINF lines, so the total stays 0.
        assertEquals(0f, PlaylistFiles.getPlaylistDuration(master), 0f);
    }

    @Test
    public void countdownAndHistoryDates() {
        assertEquals("01:02:05", DateFormatter.formatSeconds(3725));
        // Hours are not capped at a day: 90000 s = 25 h.
        assertEquals("25:00:00", DateFormatter.formatSeconds(90000));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The expected string is computed at run time the same way as the helper, since the date
        // changes from day to day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(yesterday.getTime()),
                DateFormatter.getBackDate(-1));
    }
}
