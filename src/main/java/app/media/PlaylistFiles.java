/*
 * Reads and writes extended M3U playlists through the m3u8 library's parser and writer, both fixed
 * to UTF-8, and sums the track durations of a media playlist. getPlaylistDuration reads through
 * readPlaylist, so a read or parse failure reaches its caller as an exception rather than as a
 * zero duration.
 */
package app.media;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParseException;
import com.iheartradio.m3u8.PlaylistException;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.PlaylistWriter;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.TrackData;
import com.iheartradio.m3u8.data.TrackInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PlaylistFiles {
    public static Playlist readPlaylist(File filePath) throws IOException, ParseException,
            PlaylistException {
        // try-with-resources closes the file stream whether parse returns or throws.
        try (InputStream inputStream = new FileInputStream(filePath)) {
            return new PlaylistParser(inputStream, Format.EXT_M3U,
                    Encoding.UTF_8).parse();
        }
    }

    public static void writePlaylist(Playlist mPlaylist, String filePath)
            throws IOException, ParseException, PlaylistException {
        // A null playlist is a silent no-op: the target file is never opened, so an existing file
        // keeps its content.
        if (mPlaylist == null) {
            return;
        }

        File mFile = new File(filePath);
        // Append is false, so any existing file is truncated and the written playlist replaces it.
        try (FileOutputStream mOutputStream = new FileOutputStream(mFile, false)) {
            PlaylistWriter writer = new PlaylistWriter(mOutputStream, Format.EXT_M3U,
                    Encoding.UTF_8);
            writer.write(mPlaylist);
        }
    }

    public static float getPlaylistDuration(File path) throws IOException, ParseException,
            PlaylistException {
        float duration = 0;

        Playlist playlist = readPlaylist(path);

        // A null parse result is treated as an empty playlist and gives 0.
        if (playlist == null) {
            return 0;
        }

        // Only a media playlist carries tracks; a master playlist skips this block and yields 0.
        if (playlist.hasMediaPlaylist()) {
            MediaPlaylist playlistData = playlist.getMediaPlaylist();

            if (!playlistData.hasTracks()) {
                return 0;
            }

            List<TrackData> tracks = playlistData.getTracks();
            // Tracks without track info add nothing; EXTINF durations of 10.0, 9.5 and 4.0 sum to
            // 23.5.
            for (int i = 0; i < tracks.size(); i++) {
                TrackData trackData = tracks.get(i);
                if (trackData.hasTrackInfo()) {
                    TrackInfo info = trackData.getTrackInfo();
                    duration += info.duration;
                }
            }
        }
        return duration;
    }
}
