/*
 * Saves incoming streams into the shared Downloads collection through MediaStore, and gathers
 * media details for stored items: duration in seconds, pixel size and a JPEG thumbnail named after
 * the item id. loadItemData first queries MediaStore for a content URI. It then falls back to
 * MediaMetadataRetriever through fillMetadata or fillMetadataFromPath, and for .mp4 files finally
 * to a single FFmpeg frame grab in extractVideoFrame. loadMetadataFromPath runs a similar chain
 * for a plain file path. Results go into a ContentItemData: duration through setScore, [width,
 * height] through setGenreIds, a type label or thumbnail path through setAuthor, and a type label
 * through setCoverUrl. All methods are static and keep no state between calls.
 */
package app.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.webkit.MimeTypeMap;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.lornelio.moviebox.data.ContentItemData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

public class MediaFiles {

    /**
     * Inserts a pending Downloads row, copies the stream into it and returns its content URI, or
     * null when insertion or copying fails; fromStream is closed only after a successful copy.
     */
    public static Uri saveToDownloads(Context context, InputStream fromStream, String fileName) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues valuesToSave = new ContentValues();
        valuesToSave.put(MediaStore.Downloads.DISPLAY_NAME, fileName);

        // The extension is the text after the last dot, lower-cased, and is taken only when a dot
        // exists and is not the last character: "Clip.MP4" gives "mp4", while "notes." and
        // "README" give an empty extension.
        String fileExt = "";
        int ei = fileName.lastIndexOf(".");
        if ((ei >= 0) && (ei < (fileName.length() - 1))) {
            fileExt = fileName.substring(ei + 1).toLowerCase();
        }
        String mimeType;
        if (TextUtils.isEmpty(fileExt)) {
            mimeType = null;
        } else {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            mimeType = myMime.getMimeTypeFromExtension(fileExt);
        }

        // An empty extension or one MimeTypeMap does not know falls back to the generic binary
        // type.
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        valuesToSave.put(MediaStore.Downloads.MIME_TYPE, mimeType);

        valuesToSave.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "MovieBox");
        // IS_PENDING set to 1 keeps the entry hidden from other apps while it is written; it is
        // set back to 0 once the copy completes.
        valuesToSave.put(MediaStore.Downloads.IS_PENDING, 1);

        // A stored preference of 1 asks for a secondary volume; any other value, including the
        // default 0, keeps the primary external volume.
        final int dlPath = PrefsHelper.getIntPref(context, "MovieBox", "DownloadPath", 0);

        String storage = MediaStore.VOLUME_EXTERNAL_PRIMARY;
        if (dlPath == 1) {
            Set<String> volumes = MediaStore.getExternalVolumeNames(context);
            // Takes the first non-primary volume in the set's iteration order; when none is
            // mounted, storage stays on the primary volume.
            for (String volume : volumes) {
                if (!MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(volume)) {
                    storage = volume;
                    break;
                }
            }
        }

        Uri collection = MediaStore.Downloads.getContentUri(storage);
        Uri itemUri = null;
        try {
            itemUri = resolver.insert(collection, valuesToSave);
            if (itemUri != null) {
                InputStream is = new BufferedInputStream(fromStream);
                byte[] buffer = new byte[4096];
                int len;
                OutputStream os = resolver.openOutputStream(itemUri, "w");
                if (os != null) {
                    // Copies in 4096-byte chunks until read signals end of stream; if
                    // openOutputStream returned null, nothing is copied but the row is still
                    // finalized.
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                }
                if (os != null) {
                    os.flush();
                    os.close();
                }
                is.close();
                fromStream.close();

                // Clearing first makes the update change only IS_PENDING instead of rewriting the
                // name, MIME type and path again.
                valuesToSave.clear();
                valuesToSave.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(itemUri, valuesToSave, null, null);
                return itemUri;
            }
        } catch (Exception ignored) {
            // On any failure the half-written pending row is deleted, so no partial entry stays in
            // Downloads.
            if (itemUri != null) {
                resolver.delete(itemUri, null, null);
            }
        }
        return null;
    }

    // Grabs a single frame with FFmpeg; seeks one second in when the media is longer than two seconds
    private static boolean extractVideoFrame(String inputPath, String outputPath, float duration) {
        // Returns false without starting FFmpeg when either path is empty.
        if (TextUtils.isEmpty(inputPath) || TextUtils.isEmpty(outputPath)) {
            return false;
        }

        File outputFile = new File(outputPath);
        File parentFile = outputFile.getParentFile();
        // Missing parent directories are created first, and a failed mkdirs ends with false.
        if (parentFile != null && !parentFile.exists()) {
            if (!parentFile.mkdirs()) {
                return false;
            }
        }

        // The duration is in seconds: 5.0 seeks to second "1", while 1.5 or an unknown duration of
        // 0 takes the first frame at "0".
        String timestamp = (duration > 2) ? "1" : "0";
        // "-ss" placed before "-i" seeks the input, "-frames:v 1" writes a single frame, "-y"
        // overwrites an existing thumbnail, and "-q:v 3" sets the JPEG quality level.
        String[] args = new String[]{
                "-y",
                "-ss",
                timestamp,
                "-i",
                inputPath,
                "-frames:v",
                "1",
                "-q:v",
                "3",
                outputPath
        };

        try {
            ReturnCode returnCode = FFmpegKit.executeWithArguments(args).getReturnCode();
            if (ReturnCode.isSuccess(returnCode)) {
                // A success return code alone is not enough; the output file must also exist and
                // be non-empty.
                if (outputFile.exists() && outputFile.length() > 0) {
                    return true;
                }
            }
        } catch (Exception | OutOfMemoryError ignored) {
        }
        return false;
    }

    /**
     * Chooses columns and type labels from the file name's extension (.mp4, .mp3, .jpg or .png);
     * any other extension returns an empty ContentItemData without querying.
     */
    public static ContentItemData loadItemData(Context context, Uri uri, String itemId, String fileName) {
        ContentItemData itemData = new ContentItemData();
        String[] projection;
        ContentResolver contentResolver;
        if (StorageHelper.getInstance(context).hasExtension(fileName, ".mp4")) {
            projection = new String[]{
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT
            };
            itemData.setAuthor("video");
            itemData.setCoverUrl("video");
        } else if (StorageHelper.getInstance(context).hasExtension(fileName, ".mp3")) {
            projection = new String[]{
                    MediaStore.Audio.Media.DURATION
            };
            itemData.setAuthor("audio");
            itemData.setCoverUrl("audio");
        } else if (StorageHelper.getInstance(context).hasExtension(fileName, ".jpg") || StorageHelper.getInstance(context).hasExtension(fileName, ".png")) {
            projection = new String[]{
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT
            };
            itemData.setAuthor("image");
            itemData.setCoverUrl("image");
        } else {
            return itemData;
        }

        contentResolver = context.getContentResolver();
        // try-with-resources closes the cursor on every path, including the early return when the
        // query yields null.
        try (Cursor cursor = contentResolver.query(uri, projection, null, null, null)) {
            if (cursor == null) return itemData;
            int durationIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
            int WIDTH_IDX = cursor.getColumnIndex(MediaStore.Video.VideoColumns.WIDTH);
            int HEIGHT_IDX = cursor.getColumnIndex(MediaStore.Video.VideoColumns.HEIGHT);

            while (cursor.moveToNext()) {
                /* Now loop through the records and fetch the data stored in each coloumn */
                if (StorageHelper.getInstance(context).hasExtension(fileName, ".mp4") || StorageHelper.getInstance(context).hasExtension(fileName, ".mp3")) {
                    // MediaStore durations are in milliseconds, so 90500 becomes 90.5 seconds.
                    float duration = cursor.getInt(durationIndex) / 1000f;
                    itemData.setScore(duration);
                }
                /* Now fetch the selected column details */
                if (StorageHelper.getInstance(context).hasExtension(fileName, ".mp4") || StorageHelper.getInstance(context).hasExtension(fileName, ".jpg") || StorageHelper.getInstance(context).hasExtension(fileName, ".png")) {
                    int width = cursor.getInt(WIDTH_IDX);
                    int height = cursor.getInt(HEIGHT_IDX);
                    // Dimensions are stored, and a thumbnail is attempted, only when both values
                    // are positive.
                    if (width > 0 && height > 0) {
                        ArrayList<Integer> dimension = new ArrayList<>();
                        dimension.add(width);
                        dimension.add(height);
                        itemData.setGenreIds(dimension);
                        // save thumb
                        try {
                            // The thumbnail is requested at the media's own width and height and
                            // saved as "<itemId>.jpg"; once saved, its path replaces the type
                            // label in author.
                            Bitmap bitmap = contentResolver.loadThumbnail(uri, new Size(width, height), null);
                            String filename = itemId + ".jpg";
                            String thumbPath = StorageHelper.getInstance(context).getThumbFilePath(filename);
                            BitmapHelper.saveBitmap(bitmap, false, thumbPath, context);
                            itemData.setAuthor(thumbPath);
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        } catch (IOException | RuntimeException ignored) {
                            String fpath = StorageHelper.getInstance(context).getDownloadFilePath(fileName);
                            fillMetadataFromPath(itemData, context, fpath, itemId);
                        }
                    }
                }
            }
            // When the cursor gave no positive duration, metadata is read through
            // MediaMetadataRetriever on the content URI; the empty path makes fillMetadata use the
            // URI.
            if ((StorageHelper.getInstance(context).hasExtension(fileName, ".mp4") || StorageHelper.getInstance(context).hasExtension(fileName, ".mp3")) &&
                    (itemData.getScore() <= 0)) {
                fillMetadata(itemData, context, "", uri.toString(), itemId);
            }
            // For video, when author is still not an existing file, for example still the label
            // "video", one frame is grabbed with FFmpeg as a last resort.
            if (StorageHelper.getInstance(context).hasExtension(fileName, ".mp4")) {
                String path = itemData.getAuthor();
                if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                    try {
                        String filename = itemId + ".jpg";
                        String thumbPath = StorageHelper.getInstance(context).getThumbFilePath(filename);
                        // Converts the content URI into an input string that FFmpeg can open
                        // through the storage access framework.
                        String fpath = FFmpegKitConfig.getSafParameterForRead(context, uri);
                        if (extractVideoFrame(fpath, thumbPath, itemData.getScore())) {
                            itemData.setAuthor(thumbPath);
                        }
                    } catch (Exception ignored) {}
                }
            }
        }
        return itemData;
    }

    /**
     * Collects the same details for a file path into a new ContentItemData; since exceptions are
     * swallowed, any fields set before a failure are kept and returned.
     */
    public static ContentItemData loadMetadataFromPath(Context context, String path, String itemId) {
        ContentItemData itemData = new ContentItemData();
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(path);
            String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                // Duration arrives in milliseconds as text, so "4200" becomes 4.2 seconds.
                float duration = Float.parseFloat(durationStr) / 1000f;
                itemData.setScore(duration);
            }
            String widthStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (widthStr != null && heightStr != null) {
                int width = Integer.parseInt(widthStr);
                int height = Integer.parseInt(heightStr);
                if (width > 0 && height > 0) {
                    ArrayList<Integer> dimension = new ArrayList<>();
                    dimension.add(width);
                    dimension.add(height);
                    itemData.setGenreIds(dimension);
                }
            }
            // Type labels are set after the dimensions; for other extensions author and cover stay
            // unset unless a thumbnail is written.
            if (StorageHelper.getInstance(context).hasExtension(path, ".mp3")) {
                itemData.setAuthor("audio");
                itemData.setCoverUrl("audio");
            }
            if (StorageHelper.getInstance(context).hasExtension(path, ".mp4")) {
                itemData.setAuthor("video");
                itemData.setCoverUrl("video");
            }
            // Tries the retriever's representative frame first, then BitmapHelper.loadVideoFrame
            // on the same path.
            Bitmap bitmap = metaRetriever.getFrameAtTime();
            if (bitmap == null) {
                bitmap = BitmapHelper.loadVideoFrame(path);
            }
            // FFmpeg runs only when both bitmap sources failed and the file is not .mp3; bitmap
            // stays null afterwards, so the save block below is skipped.
            if (bitmap == null && !StorageHelper.getInstance(context).hasExtension(path, ".mp3")) {
                String filename = itemId + ".jpg";
                String thumbPath = StorageHelper.getInstance(context).getThumbFilePath(filename);
                if (extractVideoFrame(path, thumbPath, itemData.getScore())) {
                    itemData.setAuthor(thumbPath);
                }
            }

            if (bitmap != null) {
                String filename = itemId + ".jpg";
                String thumbPath = StorageHelper.getInstance(context).getThumbFilePath(filename);
                BitmapHelper.saveBitmap(bitmap, false, thumbPath, context);
                itemData.setAuthor(thumbPath);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                // release runs in finally whether extraction succeeded or not; it is declared to
                // throw IOException, hence the inner catch.
                metaRetriever.release();
            } catch (IOException ignored) {}
        }
        return itemData;
    }

    /**
     * Sets the display name of the entry at the given URI string; returns true whenever update
     * does not throw, even when no row matched.
     */
    public static boolean renameMedia(Context context, String uri, String name) {
        try {
            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, name);
            contentResolver.update(Uri.parse(uri), values, null, null);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void fillMetadataFromPath(ContentItemData itemData, Context context, String path, String itemId) {
        // The empty URI argument makes fillMetadata read from the file path.
        fillMetadata(itemData, context, path, "", itemId);
    }

    /**
     * Fills an existing ContentItemData in place; the URI is used when non-empty, otherwise the
     * path. Duration, dimensions and author are overwritten only when values are found, and type
     * labels are never touched.
     */
    public static void fillMetadata(ContentItemData itemData, Context context, String path, String uri, String itemId) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            if (!TextUtils.isEmpty(uri)) {
                metaRetriever.setDataSource(context, Uri.parse(uri));
            } else {
                metaRetriever.setDataSource(path);
            }
            String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                float duration = Float.parseFloat(durationStr) / 1000f;
                itemData.setScore(duration);
            }
            String widthStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (widthStr != null && heightStr != null) {
                int width = Integer.parseInt(widthStr);
                int height = Integer.parseInt(heightStr);
                if (width > 0 && height > 0) {
                    ArrayList<Integer> dimension = new ArrayList<>();
                    dimension.add(width);
                    dimension.add(height);
                    itemData.setGenreIds(dimension);
                }
            }
            Bitmap bitmap = metaRetriever.getFrameAtTime();
            // The loadVideoFrame fallback needs a file path, so it is skipped when only a URI was
            // given.
            if (bitmap == null && !TextUtils.isEmpty(path)) {
                bitmap = BitmapHelper.loadVideoFrame(path);
            }
            // The saved thumbnail's path goes into author, and the bitmap is recycled after saving
            // to free its pixel memory.
            if (bitmap != null) {
                String filename = itemId + ".jpg";
                String thumbPath = StorageHelper.getInstance(context).getThumbFilePath(filename);
                BitmapHelper.saveBitmap(bitmap, false, thumbPath, context);
                itemData.setAuthor(thumbPath);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                // Release always runs in finally, even after a failed setDataSource or extraction
                // step.
                metaRetriever.release();
            } catch (IOException ignored) {}
        }
    }

}
