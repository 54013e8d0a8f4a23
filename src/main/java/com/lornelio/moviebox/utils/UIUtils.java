package com.lornelio.moviebox.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.AsyncFFmpegExecuteTask;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.application.MovieBoxPlayerInstance;
import com.lornelio.moviebox.browser.BrowserUtils;
import com.lornelio.moviebox.data.ContentItemData;
import com.lornelio.moviebox.data.MediaWrapper;
import com.lornelio.moviebox.database.DatabaseManager;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import me.drakeet.support.toast.BadTokenListener;
import me.drakeet.support.toast.ToastCompat;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.VLCUtil;

public class UIUtils {

    /**
     * Shared by every makeTimeFormat call and cleared before each use. The formatter keeps the
     * default locale read when the class was loaded.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    /**
     * Five slots, one for each argument the duration format strings may refer to.
     */
    private static final Object[] sTimeArgs = new Object[5];

    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static void setAlpha(View view, float alpha) {
        if (view == null)
            return;
        view.setAlpha(alpha);
    }


    /**
     * bottomMargin is used as the y offset from the centred position. A bad window token is only
     * logged, and any other failure is swallowed.
     */
    public static void showToast(Context context, String message, int bottomMargin) {
        try {
            ToastCompat toastCompat = ToastCompat.makeText(context, message, Toast.LENGTH_SHORT)
                    .setBadTokenListener(new BadTokenListener() {
                        @Override
                        public void onBadTokenCaught(Toast toast) {
                            Log.e("failed toast", message);
                        }
                    });
            toastCompat.setGravity(Gravity.CENTER, 0, bottomMargin);
            toastCompat.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As above, but with the caller's gravity and duration.
     */
    public static void showToast(Context context, String message, int bottomMargin, int gravity, int duration) {
        try {
            ToastCompat toastCompat = ToastCompat.makeText(context, message, duration)
                    .setBadTokenListener(new BadTokenListener() {
                        @Override
                        public void onBadTokenCaught(Toast toast) {
                            Log.e("failed toast", message);
                        }
                    });
            toastCompat.setGravity(gravity, 0, bottomMargin);
            toastCompat.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Branches use contains(), so earlier tests win. An HLS type string that also contains "audio"
     * reaches the icon branch only because that branch comes before the "audio" test, and only
     * when path is empty.
     */
    public static void showDownloadCompleteToast(Context context, String title, String path, String mimeType, ThumbnailLoader thumbnailLoader) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View downloadToastView = inflater.inflate(R.layout.layout_download_finish_toast, null);
        TextView tvTitle = (TextView) downloadToastView.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        ImageView ivThumb = (ImageView) downloadToastView.findViewById(R.id.iv_thumb);
        if (TextUtils.isEmpty(mimeType)){
            thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(path), ivThumb, false);
        }
        else if (BrowserUtils.checkM3U8MimeType(mimeType) && TextUtils.isEmpty(path)){
            thumbnailLoader.displayThumbnail("drawable://2131099883", ivThumb, false);
        }
        else if (mimeType.contains("pdf")){
            thumbnailLoader.displayThumbnail("drawable://2131099865", ivThumb, false);
        }
        else if (mimeType.contains("audio")){
            thumbnailLoader.displayThumbnail("drawable://2131099880", ivThumb, false);
        }
        else if (mimeType.contains("msword")){
            thumbnailLoader.displayThumbnail("drawable://2131099863", ivThumb, false);
        }
        else if (mimeType.contains("wordprocessingml.document")){
            thumbnailLoader.displayThumbnail("drawable://2131099863", ivThumb, false);
        }
        else if (mimeType.contains("application/rtf")){
            thumbnailLoader.displayThumbnail("drawable://2131099863", ivThumb, false);
        }
        else if (mimeType.contains("excel")){
            thumbnailLoader.displayThumbnail("drawable://2131099869", ivThumb, false);
        }
        else if (mimeType.contains("spreadsheetml.sheet")){
            thumbnailLoader.displayThumbnail("drawable://2131099869", ivThumb, false);
        }
        else if (mimeType.contains("ms-powerpoint")){
            thumbnailLoader.displayThumbnail("drawable://2131099866", ivThumb, false);
        }
        else if (mimeType.contains("presentationml.presentation")){
            thumbnailLoader.displayThumbnail("drawable://2131099866", ivThumb, false);
        }
        else if (mimeType.contains("text")){
            thumbnailLoader.displayThumbnail("drawable://2131099867", ivThumb, false);
        }
        else{
            thumbnailLoader.displayThumbnail(ImageDownloader.Scheme.FILE.wrap(path), ivThumb, false);
        }

        Toast toast = null;
        try {
            toast = new Toast(context);
            // The y offset of 300 is in raw pixels from the centre, not dp.
            toast.setGravity(Gravity.CENTER, 0, 300);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(downloadToastView);
            toast.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adding 0.5 rounds to the nearest pixel before truncation: 10 dp at density 2.75 gives 27.5 +
     * 0.5, so 28.
     */
    public static int dip2px(Context context,float dipValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /***
     * Runs the task on the thread pool executor; the task is cancelled if it cannot be started.
     */
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        catch (Exception e) {
            task.cancel(true);
        }
    }

    /**
     * Runs the FFmpeg command on the thread pool; the result arrives through executeCallback.
     */
    public static void executeAsync(ExecuteCallback executeCallback, String command) {
        AsyncFFmpegExecuteTask asyncFFmpegExecuteTask = new AsyncFFmpegExecuteTask(command, executeCallback);
        asyncFFmpegExecuteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public static String makeTimeFormat(Context context, long secs) {
        String durationformat = context.getString(
                secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);

        /* Provide multiple arguments so the format can be changed easily
         * by modifying the xml. */
        sFormatBuilder.setLength(0);

        // Slots 1 and 3 hold totals (all minutes, all seconds) while 2 and 4 hold remainders, so
        // the format strings can pick either. For example, 3725 s gives 1, 62, 2, 3725, 5 and uses
        // the long format.
        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        // format() appends to the shared sFormatBuilder, so the result depends on the builder
        // having been cleared above. The shared builder and argument array mean calls must not
        // overlap across threads.
        return sFormatter.format(durationformat, timeArgs).toString();
    }

    /**
     * Steps by 1024 up to GB, using the default locale's decimal mark. For example, 1536 gives
     * "1.50 KB", and anything from 1024 GB up stays in GB, such as "2048.00 GB".
     */
    public static String makeCapacityFormat(float capacity) {
        float kCapacity = capacity / 1024;
        if (kCapacity < 1){
            return String.format("%.02f", capacity) + " B";
        }

        float mCapacity = kCapacity / 1024;
        if (mCapacity < 1){
            return String.format("%.02f", kCapacity) + " KB";
        }

        float gCapacity = mCapacity / 1024;
        if (gCapacity < 1){
            return String.format("%.02f", mCapacity) + " MB";
        }

        return String.format("%.02f", gCapacity) + " GB";
    }

    /**
     * Null gives false; otherwise URLUtil decides.
     */
    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }

        boolean isUrl = URLUtil.isValidUrl(url);
        return isUrl;
    }

    /**
     * Uppercase, two characters per byte: 0xAB becomes "AB". The mask keeps the sign bit from
     * reaching the shift.
     */
    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte aB : b) {
            sb.append(HEX_DIGITS[(aB & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[aB & 0x0f]);

        }
        return sb.toString();
    }

    /**
     * Returns 32 uppercase hex characters, hashing the platform default charset bytes. The empty
     * string is returned only when MD5 is unavailable.
     */
    public static String generateMd5(String input){
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();
            return toHexString(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Lowercase. The do-while runs exactly twice per byte, high nibble first; the mask removes
     * sign extension from negative bytes.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfByte = (b >>> 4) & 0x0F;
            int twoHalves = 0;
            do {
                buf.append((0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10)));
                halfByte = b & 0x0F;
            } while (twoHalves++ < 1);
        }
        return buf.toString();
    }

    /**
     * Returns lowercase hex and throws instead of returning "" as generateMd5 does.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        md.update(text.getBytes("UTF-8"), 0, text.length());
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    private static String getRootContentDataPath(Context context) {
        String dataPath = FileUtils.getInstance(context).SDCardPath();
        dataPath += "/MovieBox";
        return dataPath;
    }

    /**
     * HLS downloads are stored as a folder named after the title, and everything else as one file.
     * An item with no web URL is removed only if its file sits directly in a folder named
     * MovieBox. Any exception, including an empty sub-path list, stops the remaining steps.
     */
    public static void deleteContent(Context context, ContentItemData contentItemData) {
        if (context == null || contentItemData == null) return;
        try {
            File downloadedFileOrDir = null;
            String webURL = contentItemData.getWebURL();
            String subPath = contentItemData.getSubFilePaths().get(0);
            if (BrowserUtils.checkM3u8Extension(subPath)) {
                String contentPath = FileUtils.getInstance(context).getContentDataPath(contentItemData.getTitle());
                File downloadedDir = new File(contentPath);
                FileUtils.getInstance(context).delDir(downloadedDir);
                downloadedFileOrDir = downloadedDir;
            } else {
                if (TextUtils.isEmpty(webURL) && !isFileInHome(subPath)) {
                    return;
                }
                File downloadedFile = new File(subPath);
                FileUtils.getInstance(context).delFile(downloadedFile);
                downloadedFileOrDir = downloadedFile;
            }
            // The database entry and media scan follow the file deletion so that both see the file
            // already gone. The thumbnail goes last.
            DatabaseManager.getInstance(context).deleteFromDatabase(downloadedFileOrDir);
            ClaMediaScanner.getInstance(context).mediaScanning(downloadedFileOrDir.getAbsolutePath());

            String thumbPath = contentItemData.getThumbnailPath();
            File thumbFile = new File(thumbPath);
            FileUtils.getInstance(context).delFile(thumbFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, "/sdcard/MovieBox/a.mp4" gives parent "/sdcard/MovieBox" and returns true,
     * while "/a.mp4" gives an empty parent and returns false. A path with no '/' makes substring
     * throw.
     */
    private static boolean isFileInHome(String filePath) {
        if (TextUtils.isEmpty(filePath)) return false;
        String parentPath = filePath.substring(0, filePath.lastIndexOf("/"));
        if (TextUtils.isEmpty(parentPath)) return false;
        String parentFolderName = parentPath.substring(parentPath.lastIndexOf("/") + 1);
        return "MovieBox".equals(parentFolderName);
    }

    public static ContentItemData getMediaDataFromLibVlc(Context context,
                                                         String absolutePath, String hid) {
        ContentItemData contentItemData=new ContentItemData();
        String fileURI=ImageDownloader.Scheme.FILE.wrap(absolutePath);
        Bitmap bitmap = null;
        LibVLC vlc = MovieBoxPlayerInstance.getVLC();

        Media media=new Media(vlc, Uri.parse(fileURI));
        media.parse();
        MediaWrapper mediaWrapper=new MediaWrapper(media);

        long duration=mediaWrapper.getLength();

        // Length is in milliseconds and stored as seconds: 90500 becomes 90.5.
        contentItemData.setDuration((float)duration/1000f);

        int width=mediaWrapper.getWidth();
        int height=mediaWrapper.getHeight();

        ArrayList<Integer> resolution=new ArrayList<>();
        resolution.add(width);
        resolution.add(height);
        contentItemData.setResolution(resolution);

        // The type comes only from the extension. For other extensions the content type and
        // thumbnail path stay unset here.
        if (FileUtils.getInstance(context).isFileWithExt(absolutePath, ".mp3")) {
            contentItemData.setThumbnailPath("audio");
            contentItemData.setContentType("audio");
        }
        if (FileUtils.getInstance(context).isFileWithExt(absolutePath, ".mp4")) {
            contentItemData.setThumbnailPath("video");
            contentItemData.setContentType("video");
        }

        // copyPixelsFromBuffer below needs the array to hold width*height*4 bytes, matching the
        // ARGB_8888 bitmap built from the same width and height.
        byte[] argb = VLCUtil.getThumbnail(vlc, media.getUri(), width, height);
        if (argb == null) {
            try {
                bitmap = BitmapUtils.getThumbnailBitmapFromPath(absolutePath);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Without a frame or a fallback bitmap, the item keeps the "audio"/"video" placeholder
            // as its thumbnail path.
            if (bitmap == null) return contentItemData;
        }
        else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ByteBuffer byteBuffer = ByteBuffer.wrap(argb);
            bitmap.copyPixelsFromBuffer(byteBuffer);
            bitmap = UIUtils.cropBorders(bitmap, width, height);
        }

        String thumbnailPath = FileUtils.getInstance(context).getThumbDataPath(hid + ".jpg");
        BitmapUtils.saveResizedThumbnail(bitmap, false, false, false, thumbnailPath, context);
        contentItemData.setThumbnailPath(thumbnailPath);

        // The saved JPEG is the lasting copy; the bitmap itself is released once it has been
        // written.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return contentItemData;
    }

    /**
     * Registers every non-empty entry of both roots oldest first without checking the database, so
     * items already stored are added again.
     */
    public static void synchronizeAllContentsOnInstall(Context context) {
        String dataPath = getRootContentDataPath(context);
        final File[] rContentsDirs = new File(dataPath).listFiles();

        String externalPath = FileUtils.getInstance(context).getExternalStoragePath();
        final File[] rExternalContentsDirs = new File(externalPath).listFiles();

        if ((rContentsDirs != null && rContentsDirs.length > 0) || (rExternalContentsDirs != null && rExternalContentsDirs.length > 0)) {
            if (rContentsDirs != null && rContentsDirs.length > 0) {
                // Sorts ascending by lastModified, oldest first.
                Arrays.sort(rContentsDirs,
                        new Comparator() {
                            public int compare(Object arg0, Object arg1) {
                                File file1 = (File) arg0;
                                File file2 = (File) arg1;

                                long firstTime = file1.lastModified();
                                long secondTime = file2.lastModified();

                                return ((firstTime < secondTime) ? -1 : ((firstTime == secondTime) ? 0 : 1));
                            }
                        }
                );
                for (File SyncDir : rContentsDirs) {
                    if (SyncDir == null || !SyncDir.exists()) {
                        continue;
                    }
                    long dirSize = SyncDir.length();
                    if (dirSize <= 0) {
                        continue;
                    }
                    updateContent(context, SyncDir);
                }
            }
            if (rExternalContentsDirs != null && rExternalContentsDirs.length > 0) {
                Arrays.sort(rExternalContentsDirs,
                        new Comparator() {
                            public int compare(Object arg0, Object arg1) {
                                File file1 = (File) arg0;
                                File file2 = (File) arg1;

                                long firstTime = file1.lastModified();
                                long secondTime = file2.lastModified();

                                return ((firstTime < secondTime) ? -1 : ((firstTime == secondTime) ? 0 : 1));
                            }
                        }
                );
                for (File SyncDir : rExternalContentsDirs) {
                    if (SyncDir == null || !SyncDir.exists()) {
                        continue;
                    }
                    long dirSize = SyncDir.length();
                    if (dirSize <= 0) {
                        continue;
                    }
                    updateContent(context, SyncDir);
                }
            }
        }
    }

    /**
     * Registers only entries from both roots whose path, after name validation, is not the first
     * sub-path of any stored item. The match is exact and case-sensitive.
     */
    public static void synchronizeMissingContents(Context context) {
        String dataPath = getRootContentDataPath(context);
        final File[] rContentsDirs = new File(dataPath).listFiles();

        String externalPath = FileUtils.getInstance(context).getExternalStoragePath();
        final File[] rExternalContentsDirs = new File(externalPath).listFiles();

        if ((rContentsDirs != null && rContentsDirs.length > 0) || (rExternalContentsDirs != null && rExternalContentsDirs.length > 0)) {
            ArrayList<File> missingContentArrayList = new ArrayList<>();
            // The sort preference only controls how the items are fetched; the membership test
            // does not depend on their order.
            int sort = PreferenceUtils.getIntPref(context, "MovieBox", "sort", 1);
            ArrayList<ContentItemData> currentContentItemList = DatabaseManager.getInstance(context).getAllContentItems("", sort);
            if (rContentsDirs != null) {
                for (File SyncDir : rContentsDirs) {
                    if (SyncDir == null || !SyncDir.exists()) {
                        continue;
                    }
                    long dirSize = SyncDir.length();
                    if (dirSize <= 0) {
                        continue;
                    }
                    String fileName = SyncDir.getName();
                    String filePath = SyncDir.getAbsolutePath();
                    String parentPath = SyncDir.getParent();
                    // Working folders are skipped here and also in updateContent.
                    if (fileName.equals(".temp") || fileName.equals(".thumb")) continue;

                    // Path the entry is registered under once its name is made valid
                    String validName = FileUtils.getInstance(context).getValidFileName(fileName);
                    if (!fileName.equalsIgnoreCase(validName)) {
                        filePath = parentPath + "/" + validName;
                    }

                    boolean containsFile = false;
                    for (ContentItemData contentItemData : currentContentItemList) {
                        ArrayList<String> subPaths = contentItemData.getSubFilePaths();
                        if (subPaths.get(0).equals(filePath)) {
                            containsFile = true;
                            break;
                        }
                    }
                    if (!containsFile) {
                        missingContentArrayList.add(SyncDir);
                    }
                }
            }
            if (rExternalContentsDirs != null) {
                for (File SyncDir : rExternalContentsDirs) {
                    if (SyncDir == null || !SyncDir.exists()) {
                        continue;
                    }
                    long dirSize = SyncDir.length();
                    if (dirSize <= 0) {
                        continue;
                    }
                    String fileName = SyncDir.getName();
                    String filePath = SyncDir.getAbsolutePath();
                    String parentPath = SyncDir.getParent();
                    if (fileName.equals(".temp") || fileName.equals(".thumb")) continue;

                    // Path the entry is registered under once its name is made valid
                    String validName = FileUtils.getInstance(context).getValidFileName(fileName);
                    if (!fileName.equalsIgnoreCase(validName)) {
                        filePath = parentPath + "/" + validName;
                    }

                    boolean containsFile = false;
                    for (ContentItemData contentItemData : currentContentItemList) {
                        ArrayList<String> subPaths = contentItemData.getSubFilePaths();
                        if (subPaths.get(0).equals(filePath)) {
                            containsFile = true;
                            break;
                        }
                    }
                    if (!containsFile) {
                        missingContentArrayList.add(SyncDir);
                    }
                }
            }

            // Missing entries from both roots are merged and registered oldest first, so database
            // order follows file age.
            File[] missingContents = missingContentArrayList.toArray(new File[missingContentArrayList.size()]);
            if (missingContents.length > 0) {
                // Sort By Last Modified Date
                Arrays.sort(missingContents,
                        new Comparator() {
                            public int compare(Object arg0, Object arg1) {
                                File file1 = (File) arg0;
                                File file2 = (File) arg1;

                                long firstTime = file1.lastModified();
                                long secondTime = file2.lastModified();

                                return ((firstTime < secondTime) ? -1 : ((firstTime == secondTime) ? 0 : 1));
                            }
                        }
                );
                for (File SyncDir : missingContents) {
                    if (SyncDir == null || !SyncDir.exists()) {
                        continue;
                    }
                    long dirSize = SyncDir.length();
                    if (dirSize <= 0) {
                        continue;
                    }
                    updateContent(context, SyncDir);
                }
            }
        }
    }

    /**
     * Registers one file or HLS folder in the database. Anything that does not end up with a mime
     * type and a title is skipped without notice.
     */
    private static void updateContent(Context context, File downloadedFileOrDir) {
        if (context == null || downloadedFileOrDir == null || !downloadedFileOrDir.exists()) return;

        String fileName = downloadedFileOrDir.getName();
        String filePath = downloadedFileOrDir.getAbsolutePath();
        String parentPath = downloadedFileOrDir.getParent();
        if (fileName.equals(".temp") || fileName.equals(".thumb")) return;

        // Update File Name
        File tmpDir = null;
        String validName = fileName;
        try {
            validName = FileUtils.getInstance(context).getValidFileName(fileName);
            // The comparison ignores case, so a name that differs from its valid form only in case
            // is neither renamed nor rebuilt into filePath. After a rename, filePath and validName
            // describe the new location.
            if (!fileName.equalsIgnoreCase(validName)) {
                tmpDir = new File(parentPath, validName);
                FileUtils.getInstance(context).renameFile(downloadedFileOrDir, tmpDir);
                filePath = parentPath + "/" + validName;
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath));
                context.sendBroadcast(scanIntent);
            } else {
                validName = fileName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed rename stops the whole registration, so the database never points at a name
            // that was not applied.
            return;
        }

        // Get Information Of Videos from M3U8
        float duration = 0;
        boolean isHlsVideo = false;
        if (downloadedFileOrDir.isDirectory()) {
            File[] tmpFiles = downloadedFileOrDir.listFiles();
            // A folder counts as HLS only if it holds more than one entry and one of them is named
            // index.m3u8. If the playlist cannot be parsed, the duration stays 0.
            if (tmpFiles != null && tmpFiles.length > 1) {
                for (File childFile : downloadedFileOrDir.listFiles()) {
                    if (childFile.getName().equals("index.m3u8")) {
                        isHlsVideo = true;
                        try {
                            duration = M3U8Parser.getM3u8FileDuration(childFile);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        }

        // Create HID
        String hid = DatabaseManager.getInstance(context).createHid();

        // Update Content Information
        try {
            ContentItemData contentItemData = new ContentItemData();
            if (isHlsVideo) {
                File[] tmpFiles = downloadedFileOrDir.listFiles();
                contentItemData.setDuration(duration);

                long fileSize = 0;
                for (File tmpFile : tmpFiles) {
                    // The size is the sum of segment files only; the playlist, the key and
                    // subfolders are left out.
                    if (!tmpFile.getName().equals("index.m3u8") && !tmpFile.getName().equals("index.key") && !tmpFile.isDirectory()) {
                        fileSize += tmpFile.length();
                        // A segment whose path contains "0000" supplies the thumbnail. If several
                        // match, the last one processed wins. If no bitmap can be made, the HLS
                        // type string is stored as the thumbnail path.
                        if (tmpFile.getAbsolutePath().contains("0000")) {
                            Bitmap bitmap = BitmapUtils.getThumbnailBitmapFromPath(tmpFile.getAbsolutePath());
                            if (bitmap != null) {
                                String thumbnailPath = FileUtils.getInstance(context).getThumbDataPath(hid + ".jpg");
                                BitmapUtils.saveResizedThumbnail(bitmap, false, false, false, thumbnailPath, context);
                                contentItemData.setThumbnailPath(thumbnailPath);
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            } else {
                                contentItemData.setThumbnailPath("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl");
                            }
                        }
                    }
                }
                contentItemData.setContentSize(fileSize);

                ArrayList<String> subPaths = new ArrayList<>();
                subPaths.add(filePath + "/index.m3u8");
                contentItemData.setSubFilePaths(subPaths);
                contentItemData.setTitle(validName);
                contentItemData.setContentType("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl");
            } else {
                if (FileUtils.getInstance(context).isFileWithExt(validName, ".mp4")) {
                    // .mp4 keeps the "video" type set by getMediaDataFromLibVlc. .mp3 and every
                    // other extension get their type from the file name, and an empty type means
                    // the file is not registered.
                    contentItemData = getMediaDataFromLibVlc(context, filePath, hid);
                } else {
                    if (FileUtils.getInstance(context).isFileWithExt(validName, ".mp3")) {
                        contentItemData = getMediaDataFromLibVlc(context, filePath, hid);
                    } else {
                        contentItemData = new ContentItemData();
                    }

                    String mimetype = FileUtils.getInstance(context).getContentTypeFromFileName(validName);
                    if (TextUtils.isEmpty(mimetype)) return;

                    contentItemData.setContentType(mimetype);
                    contentItemData.setThumbnailPath(mimetype);
                }
                // Drops the last extension only: "clip.final.mp4" becomes "clip.final". A name
                // with no dot makes substring throw, and the catch below then skips registration.
                contentItemData.setTitle(validName.substring(0, validName.lastIndexOf(".")));
                ArrayList<String> subPaths = new ArrayList<>();
                subPaths.add(filePath);
                contentItemData.setSubFilePaths(subPaths);
            }
            contentItemData.setHid(hid);

            // Update Date String
            String dateStr = DateUtils.getCurrDate(new Date(downloadedFileOrDir.lastModified()));

            // Register downloaded content entry to database
            DatabaseManager.getInstance(context).addContentItem(contentItemData, dateStr);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    // To Remove Margin Around Thumbnail
    private static Bitmap cropBorders(Bitmap image, int width, int height) {
        int trimV = 0;
        int trimH = 0;
        for (int i = 0; i < height / 2; i++) {
            int c = image.getPixel(width / 2, i);
            int colorBlack = Color.BLACK;
            int colorTransparent = Color.TRANSPARENT;
            int vdf = image.getPixel(width / 2, height-i-1);
            if ((c == colorBlack || c == colorTransparent) && (vdf == colorBlack || vdf == colorTransparent)) {
                trimV = i;
            } else break;
        }
        for (int i = 0; i < width / 2; i++) {
            int c = image.getPixel(i, height / 2);
            int colorBlack = Color.BLACK;
            int colorTransparent = Color.TRANSPARENT;
            int vdf = image.getPixel(width-i-1, height / 2);
            if ((c == colorBlack || c == colorTransparent) && (vdf == colorBlack || vdf == colorTransparent)) {
                trimH = i;
            } else break;
        }

        // The crop is applied only if both trims stay more than 10 px short of the centre. For
        // 640x360 that means trimV < 170 and trimH < 310; otherwise the original bitmap is
        // returned.
        if (trimV < height / 2 - 10 && trimH < width / 2 - 10)
            return Bitmap.createBitmap(image, trimH, trimV, width-(2 * trimH), height-(2 * trimV));
        else
            return image;
    }

    /**
     * Returns a random permutation of 0..range-1 by rejection sampling, so later picks retry more
     * often. A range of 0 returns an empty list.
     */
    private static ArrayList<Integer> getNoDuplicateRandom(int range){
        ArrayList<Integer> randomList = new ArrayList<>();
        Random r = new Random();
        boolean[] randomFlag = new boolean[range];

        for(int i=0;i<range;i++) {
            while (true) {
                int index = r.nextInt(range);
                if (!randomFlag[index]){
                    randomFlag[index] = true;
                    randomList.add(index);
                    break;
                }
            }
        }

        return randomList;
    }

    /**
     * initPlayNum comes first, followed by the rest in random order. A value outside 0..range-1 is
     * not removed, so the list then has range+1 entries.
     */
    public static ArrayList<Integer> getNoDuplicateRandom(int range, int initPlayNum){
        ArrayList<Integer> withoutAnS = getNoDuplicateRandom(range);
        for(int i = 0; i < withoutAnS.size(); i++){
            if (withoutAnS.get(i) == initPlayNum){
                withoutAnS.remove(i);
                break;
            }
        }

        ArrayList<Integer> randomList = new ArrayList<>();
        randomList.add(initPlayNum);
        randomList.addAll(withoutAnS);
        return randomList;
    }

    /**
     * Returns 0 for not-found, empty or negative input, which cannot be told apart from a match at
     * index 0.
     */
    public static int getUniqueNumByPlayNum(ArrayList<Integer> randomList, int num) {
        if (randomList == null || randomList.size() <= 0 || num < 0)
            return 0;
        for (int i = 0; i < randomList.size(); i++){
            if (num == randomList.get(i)){
                return i;
            }
        }
        return 0;
    }

    /**
     * Comma-joined with no trailing comma: [3, 0, 2] becomes "3,0,2".
     */
    public static String getDataFromList(ArrayList<Integer> randomList) {
        StringBuilder sb = new StringBuilder();
        if (randomList == null || randomList.size() <= 0)
            return "";
        for (int i = 0; i < randomList.size(); i++) {
            sb.append(randomList.get(i)).append(",");
        }
        String randomData = sb.substring(0, sb.length() - 1);
        return new StringBuilder(randomData).toString();
    }

    /**
     * Compares the canonical class name, ignoring case, with each task's base activity. Any
     * exception, such as a class with no canonical name, yields false.
     */
    public static boolean isActivityRunning(Class activityClass) {
        try {
            ActivityManager activityManager = (ActivityManager) MovieBoxApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                    return true;
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isAppOnForeground(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // From API 21 on, the app is foreground only when the process named exactly as the
            // package has foreground importance; processes with a suffixed name do not count.
            // Older versions check the top task's package.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                if (appProcesses == null) {
                    return false;
                }
                final String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                        return true;
                    }
                }
            } else if (activityManager.getRunningTasks(1).get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isAutoOrientationEnabled(Context context) {
        // A missing setting reads as -1; any value other than -1 or 0 counts as enabled.
        int value = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
        return value != -1 && value != 0;
    }

    public static void setAutoOrientationEnabled(Context context, boolean enabled) {
        // From API 23 on, the write happens only when the app holds the settings-write grant;
        // otherwise nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(context)) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
            }
        }
        else {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
        }
    }

    public static int getDialogSize(Context context) {
        int screenWidth = BitmapUtils.getDisplaySize(context)[0];
        int ratio = context.getResources().getInteger(R.integer.dialog_size_ratio_from_screen);
        // The ratio is a percentage and integer division truncates: 1080 * 80 / 100 = 864.
        return screenWidth * ratio / 100;
    }

    public static String getFreeTimeExtendMessage(int addtionalTime, boolean showOverlap) {
        if (addtionalTime <= 0) {
            return "";
        }

        String freeTimeExtendMessage = "";
        ArrayList<String> tokens = new ArrayList<>();
        // For example, 90061 s gives 1 day, 1 hour, 1 minute and 1 second. Zero units are left
        // out.
        int days = addtionalTime / (60 * 60 * 24);
        int hours = (addtionalTime % (60 * 60 * 24)) / 3600;
        int minutes = (addtionalTime % 3600) / 60;
        int seconds = addtionalTime % 60;
        if (days > 0) {
            if (days == 1) {
                tokens.add(MovieBoxApplication.getContext().getString(R.string.label_one_day));
            }
            else {
                tokens.add(String.format(MovieBoxApplication.getContext().getString(R.string.label_some_days), days));
            }
        }
        if (hours > 0) {
            if (hours == 1) {
                tokens.add(MovieBoxApplication.getContext().getString(R.string.label_one_hour));
            }
            else {
                tokens.add(String.format(MovieBoxApplication.getContext().getString(R.string.label_some_hours), hours));
            }
        }
        if (minutes > 0) {
            if (minutes == 1) {
                tokens.add(MovieBoxApplication.getContext().getString(R.string.label_one_minute));
            }
            else {
                tokens.add(String.format(MovieBoxApplication.getContext().getString(R.string.label_some_minutes), minutes));
            }
        }
        if (seconds > 0) {
            if (seconds == 1) {
                tokens.add(MovieBoxApplication.getContext().getString(R.string.label_one_second));
            }
            else {
                tokens.add(String.format(MovieBoxApplication.getContext().getString(R.string.label_some_seconds), seconds));
            }
        }
        // Tokens are joined with nothing between them, so any spacing must come from the string
        // resources.
        for (int i = 0; i < tokens.size(); i++) {
            freeTimeExtendMessage += tokens.get(i);
        }
        if (showOverlap) {
            freeTimeExtendMessage = String.format(MovieBoxApplication.getContext().getString(R.string.label_day_extend), freeTimeExtendMessage);
        }
        return freeTimeExtendMessage;
    }

    public static String getUserAgentName(Context context, int userAgentNum) {
        String userAgentName = context.getString(R.string.label_setting_user_agent_default);
        // Numbers outside 0-4 keep the default label.
        switch (userAgentNum) {
            case 0:
                userAgentName = context.getString(R.string.label_setting_user_agent_default);
                break;
            case 1:
                userAgentName = context.getString(R.string.label_setting_user_agent_standard);
                break;
            case 2:
                userAgentName = context.getString(R.string.label_setting_user_agent_firefox);
                break;
            case 3:
                userAgentName = context.getString(R.string.label_setting_user_agent_chrome_pc);
                break;
            case 4:
                userAgentName = context.getString(R.string.label_setting_user_agent_custom);
                break;
        }
        return userAgentName;
    }

    public static void startExternWebUrl(Context context, String webUrl) {
        // Only URLs ending in the marker are opened. The marker and the single character before it
        // are stripped, so "x?target=_external" opens "x".
        if (webUrl.endsWith("target=_external")) {
            String targetUrl = webUrl.substring(0, webUrl.indexOf("target=_external") - 1);
            Intent startI = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            context.startActivity(startI);
        }
    }
}
