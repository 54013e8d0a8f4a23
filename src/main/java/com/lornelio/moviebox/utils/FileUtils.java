/*
 * Storage helpers for the app: they locate primary external storage and an optional secondary
 * volume, and build content, thumbnail and temp paths under a root chosen by a saved preference.
 * They also create and delete directories, copy, rename and truncate files, and map between
 * content-type strings, file extensions and integer content codes. The instance caches the primary
 * external-storage and internal files-dir prefixes when it is built, and getInstance keeps one
 * shared instance made from the first Context passed. createAllFolders is the setup entry: it
 * creates hidden .thumb and .temp folders on both volumes, removes the thumb and temp folders
 * without the leading dot, and seeds the album list file from the database.
 */
package com.lornelio.moviebox.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.lornelio.moviebox.database.DatabaseManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class FileUtils {
    /**
     * Shared instance; the Context from the first getInstance call is kept for as long as it
     * lives.
     */
    private static FileUtils instance;
    /**
     * Primary external storage root with a trailing slash, prefixed to the relative paths that
     * createSDDir and delSDDir take.
     */
    private String SDPATH;
    /**
     * Internal files directory with a trailing slash, prefixed to the paths passed to
     * creatDataDir.
     */
    private String FILESPATH;
    private Context context;

    public FileUtils(Context context) {
        this.context = context;
        SDPATH = Environment.getExternalStorageDirectory().getPath() + "/";
        FILESPATH = this.context.getFilesDir().getPath() + "/";
    }

    /**
     * Lazily creates the shared instance; once it exists, later calls ignore their context
     * argument.
     */
    public static FileUtils getInstance(Context context) {
        if (instance == null) {
            instance = new FileUtils(context);
        }
        return instance;
    }

    private boolean SDCardState() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns null instead of a path when primary external storage is not in the mounted state.
     */
    public String SDCardPath() {
        if (SDCardState()) {
            return Environment.getExternalStorageDirectory().getPath();

        } else {
            return null;
        }
    }

    public long SDCardTotal() {
        String mPath = SDCardPath();
        long mTotalBlocks;
        long mBlockSize = 0;
        // A null or empty path means storage is unmounted and gives 0. Both block values are
        // widened to long before multiplying, so 1,000,000 blocks of 4096 bytes give 4,096,000,000
        // without int overflow.
        if (!TextUtils.isEmpty(mPath)) {
            StatFs mStatFs = new StatFs(mPath);
            mTotalBlocks = mStatFs.getBlockCount();
            mBlockSize = mStatFs.getBlockSize();

            return mTotalBlocks * mBlockSize;
        }
        return 0;
    }

    public long SDCardFree() {
        String mPath = SDCardPath();
        long mFreeBlocks = 0;
        long mBlockSize = 0;
        if (!TextUtils.isEmpty(mPath)) {
            StatFs mStatFs = new StatFs(mPath);
            // Counts only blocks available to the app, so space reserved by the filesystem is
            // excluded.
            mFreeBlocks = mStatFs.getAvailableBlocks();
            mBlockSize = mStatFs.getBlockSize();

            return mFreeBlocks * mBlockSize;
        }
        return 0;
    }

    public long InstalledAppSize() {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            // Size in bytes of the installed package file named by publicSourceDir; a failed
            // package lookup is printed and gives 0.
            ai = pm.getApplicationInfo("com.lornelio.moviebox", 0);
            File file = new File(ai.publicSourceDir);
            return file.length();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Create directory on external storage
     */
    public void createSDDir(String path) {
        File file = new File(SDPATH + path);
        if (!file.exists()) {
            // mkdir creates only the last path segment, so the parent must already exist;
            // createAllFolders therefore creates the base folder before its subfolders.
            file.mkdir();
        }
    }

    public void createDir(File file) {
        if (!file.exists()) {
            // mkdirs also creates any missing parents; its result is ignored.
            file.mkdirs();
        }
    }

    /**
     * Delete directory on external storage
     */
    public void delSDDir(String path) {
        File dir = new File(SDPATH + path);
        delDir(dir);
    }

    /**
     * Creates one directory level under the internal files dir and returns the File whether
     * creation succeeded, failed or was not needed.
     */
    public File creatDataDir(String path) {
        File file = new File(FILESPATH + path);
        file.mkdir();
        return file;
    }

    public void delFile(File file) {
        // Directories are skipped here; delDir removes those.
        if (file.isDirectory()) {
            return;
        }
        file.delete();
    }

    /**
     * Deletes a tree depth-first: plain files first, subdirectories recursively, then the
     * now-empty directory itself. Null, missing paths and plain files are ignored.
     */
    public void delDir(File dir) {
        if (dir == null || !dir.exists() || dir.isFile()) {
            return;
        }

        try {
            File[] files = dir.listFiles();
            // listFiles gives null when the directory can't be listed; deleting the directory
            // itself is still attempted.
            if (files == null) {
                dir.delete();
                return;
            }

            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    delDir(file);
                }
            }
            dir.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * destFile is the source that is read and targetFile is the file written over. Returns false
     * without touching either file if the source is missing or a directory, or the target is a
     * directory.
     */
    private boolean copyFileTo(File destFile, File targetFile) throws IOException {
        if (!destFile.exists() || destFile.isDirectory() || targetFile.isDirectory()) {
            return false;
        }

        FileInputStream fi = new FileInputStream(destFile);
        InputStream in = new BufferedInputStream(fi);

        FileOutputStream fs = new FileOutputStream(targetFile);
        OutputStream out = new BufferedOutputStream(fs);
        // Copies in 1 KB chunks until read returns -1 at end of stream.
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        out.flush();
        fs.flush();
        out.close();
        in.close();
        fs.close();
        fi.close();
        return true;
    }

    /**
     * Returns the byte length as a float; a missing file gives 0.
     */
    public float getFileSize(String filePath) {
        File file = new File(filePath);
        return file.length();
    }

    /**
     * Recursively sums the byte lengths of every file under the directory. Any exception,
     * including one from a null listing, is printed, and the sum reached so far is returned.
     */
    public long getFolderSize(File file) {
        long size = 0;
        try {
            File[] fileList = file.listFiles();

            for (File aFileList : fileList) {
                if (aFileList.isFile()) {
                    size += aFileList.length();
                } else {
                    size += getFolderSize(aFileList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Package-private overload taking paths; the boolean result of the File overload is discarded.
     */
    void renameFile(String srcFilePath, String destFilePath) throws IOException {
        File src = new File(srcFilePath);
        File dest = new File(destFilePath);

        renameFile(src, dest);
    }

    /**
     * Replaces dest: an existing dest is deleted first, then a rename is tried. If the rename
     * fails, for example across filesystems, the content is copied and the source deleted. Returns
     * false only when both the rename and the copy fail.
     */
    public boolean renameFile(File src, File dest) throws IOException {
        if (dest.exists()) {
            dest.delete();
        }

        boolean b = src.renameTo(dest);
        if (!b) {
            b = copyFileTo(src, dest);
        }

        if (!b) {
            return false;
        }

        delFile(src);
        return true;
    }

    /**
     * Truncates the file to newSize bytes. It copies at most newSize bytes to a sibling file named
     * with the suffix _1, deletes the original, then renames the copy into place. A file already
     * shorter than newSize is copied whole and so keeps its size. Any exception is only printed.
     */
    public void cutFileSize(String filePath, long newSize) {
        try {

            File src = new File(filePath);
            FileInputStream fi = new FileInputStream(src);
            InputStream in = new BufferedInputStream(fi);

            File dest = new File(filePath + "_1");
            FileOutputStream fs = new FileOutputStream(dest);
            OutputStream out = new BufferedOutputStream(fs);
            byte[] buf = new byte[4096];
            int len;
            long total = 0;
            while ((len = in.read(buf)) != -1) {
                total += len;
                // Once the running total passes newSize, only the part of this chunk up to the
                // limit is written. With newSize 10000 and full 4096-byte reads, the totals are
                // 4096, 8192 and 12288; minus is then 2288, so 1808 bytes are written, for 10000
                // in all.
                if (total > newSize) {
                    long minus = total - newSize;
                    out.write(buf, 0, (int) (((long) len) - minus));
                    break;
                } else {
                    out.write(buf, 0, len);
                }
            }
            out.flush();
            fs.flush();
            out.close();
            in.close();
            fs.close();
            fi.close();

            delFile(src);

            renameFile(filePath + "_1", filePath);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isMountedSdcard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Picks an extension by substring tests in order, so the first match wins. For example,
     * "text/html" gives .txt and "audio/mpeg" gives .mp3, while an empty or unmatched type falls
     * back to .mp4. An empty name becomes "file".
     */
    public String getDownloadedFileName(String name, String contentType) {
        String movieName = "";
        if (TextUtils.isEmpty(name)) {
            name = "file";
        }
        if (TextUtils.isEmpty(contentType)) {
            movieName = name + ".mp4";
        } else if (contentType.contains("video")) {
            movieName = name + ".mp4";
        } else if (contentType.contains("image")) {
            movieName = name + ".jpg";
        } else if (contentType.contains("pdf")) {
            movieName = name + ".pdf";
        } else if (contentType.contains("audio")) {
            movieName = name + ".mp3";
        } else if (contentType.contains("msword")) {
            movieName = name + ".doc";
        } else if (contentType.contains("wordprocessingml.document")) {
            movieName = name + ".docx";
        } else if (contentType.contains("application/rtf")) {
            movieName = name + ".doc";
        } else if (contentType.contains("excel")) {
            movieName = name + ".xls";
        } else if (contentType.contains("spreadsheetml.sheet")) {
            movieName = name + ".xlsx";
        } else if (contentType.contains("ms-powerpoint")) {
            movieName = name + ".ppt";
        } else if (contentType.contains("presentationml.presentation")) {
            movieName = name + ".pptx";
        } else if (contentType.contains("text")) {
            movieName = name + ".txt";
        } else if (contentType.contains("application/x-rar-compressed")) {
            movieName = name + ".rar";
        } else {
            movieName = name + ".mp4";

        }
        return movieName;
    }

    /**
     * Returns the keyword that getDownloadedFileName tests for each extension, matched
     * case-insensitively. .m3u8 maps to a comma-joined list of playlist MIME types that
     * getContentType checks for. An empty name or an unknown extension gives an empty string.
     */
    public String getContentTypeFromFileName(String name) {
        String str = "";
        if (TextUtils.isEmpty(name)) {
            return str;
        }
        if (isFileWithExt(name, ".mp4")) {
            str = "video";
        } else if (isFileWithExt(name, ".jpg")) {
            str = "image";
        } else if (isFileWithExt(name, ".pdf")) {
            str = "pdf";
        } else if (isFileWithExt(name, ".mp3")) {
            str = "audio";
        } else if (isFileWithExt(name, ".doc")) {
            str = "msword";
        } else if (isFileWithExt(name, ".docx")) {
            str = "wordprocessingml.document";
        } else if (isFileWithExt(name, ".doc")) {
            str = "application/rtf";
        } else if (isFileWithExt(name, ".xls")) {
            str = "excel";
        } else if (isFileWithExt(name, ".xlsx")) {
            str = "spreadsheetml.sheet";
        } else if (isFileWithExt(name, ".ppt")) {
            str = "ms-powerpoint";
        } else if (isFileWithExt(name, ".pptx")) {
            str = "presentationml.presentation";
        } else if (isFileWithExt(name, ".txt")) {
            str = "text";
        } else if (isFileWithExt(name, ".rar")) {
            str = "application/x-rar-compressed";
        } else if (isFileWithExt(name, ".m3u8")) {
            str = "application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl";
        }
        return str;
    }

    /**
     * Replaces each listed character with '_': path separators, control characters, wildcard and
     * quoting characters, spaces, # and %. It then drops one leading dot and caps the length. A
     * null or empty input becomes "unknown", while input made only of whitespace trims to "" and
     * returns "".
     */
    public String getValidFileName(String filename) {
        char[] invalidChars = new char[]{'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', ' ', '#', '%'};

        if (TextUtils.isEmpty(filename)) {
            filename = "unknown";
        }

        filename = filename.trim();

        if (TextUtils.isEmpty(filename)) {
            return "";
        }

        for (char invalidChar : invalidChars) {
            filename = filename.replace(invalidChar, '_');
        }

        if (!TextUtils.isEmpty(filename) && filename.charAt(0) == '.') {
            filename = filename.substring(1);
        }


        try {
            byte[] bytes = filename.getBytes();
            // Length is measured in bytes of the default charset. A name over 245 bytes is cut to
            // its first 238 bytes, decoded back to a string, and given a trailing "~".
            if (bytes.length > 245) {
                String newName = new String(bytes, 0, 238);
                newName = newName + "~";
                return newName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return filename;
    }

    /**
     * Compares everything from the last dot, dot included, and ignores case, so ext must include
     * its dot. "Clip.MP4" matches ".mp4", while "a.tar.gz" is tested only as ".gz".
     */
    public boolean isFileWithExt(String name, String ext) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(ext)) {
            return false;
        }

        int pos = name.lastIndexOf(".");
        if (pos == -1) {
            return false;
        }

        String oExt = name.substring(pos);

        if (TextUtils.isEmpty(oExt)) {
            return false;
        }

        return oExt.equalsIgnoreCase(ext);
    }

    /**
     * A file inside the per-download temp folder; an empty path gives "/" + name, because
     * getDownloadTempPath then returns "".
     */
    public String getTempFileName(String path, String name) {
        return getDownloadTempPath(path) + "/" + name;
    }

    /**
     * Runs the mount command and collects the mount points of read-write, vold-managed volumes
     * with FAT, exFAT, NTFS, ext3 or ext4 filesystems. Lines mentioning asec are skipped.
     */
    private String[] getExternalMounts() {
        final HashSet<String> out = new HashSet<>();
        final String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
        final StringBuilder sb = new StringBuilder();
        try {
            // Stderr is merged into stdout; any failure leaves the builder empty, so no mounts are
            // returned.
            final Process process = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            process.waitFor();
            final InputStream is = process.getInputStream();
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1){
                sb.append(new String(buffer, 0, read));
            }
            is.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        final String[] lines = sb.toString().split("\n");
        for (String line : lines) {
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                if (line.matches(reg)) {
                    // Each space-separated field that starts with "/" and does not mention vold is
                    // taken as a mount point; the HashSet drops duplicates.
                    String[] parts = line.split(" ");
                    for (String part : parts) {
                        if (part.startsWith("/"))
                            if (!part.toLowerCase(Locale.US).contains("vold"))
                                out.add(part);
                    }
                }
            }
        }
        return out.toArray(new String[out.size()]);
    }

    public boolean isExternalStorageExist() {
        try {
            // On KitKat and later, a second entry from getExternalFilesDirs marks a secondary
            // volume, and a null entry there, which Android returns for an unavailable volume, is
            // reported as false. Older releases fall back to parsing the mount output.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] dirs = context.getExternalFilesDirs(null);
                if (dirs.length > 1) {
                    if (dirs[1] != null) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                String[] extFiles = getExternalMounts();
                if (extFiles.length > 0) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getExternalStoragePath() {
        try {
            // Uses the same detection as isExternalStorageExist and returns the app-specific files
            // directory on the secondary volume, or "" if there is none. On older releases, the
            // app's Android/data files path is appended to the first parsed mount, whose order in
            // the HashSet is unspecified.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] dirs = context.getExternalFilesDirs(null);
                if (dirs.length > 1) {
                    if (dirs[1] != null) {
                        return dirs[1].getAbsolutePath();
                    } else {
                        return "";
                    }
                }
            } else {
                String[] extFiles = getExternalMounts();
                if (extFiles.length > 0) {
                    return extFiles[0] + "/Android/data/com.lornelio.moviebox/files/";
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Content files sit directly in the storage root, thumbnails in its hidden .thumb folder and
     * per-download temp folders in .temp. An empty name gives "" rather than a bare folder path.
     */
    public String getContentDataPath(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        } else {
            return getFileStoragePath() + "/" + name;
        }
    }

    public String getThumbDataPath(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        } else {
            return getFileStoragePath() + "/.thumb/" + name;
        }
    }

    public String getDownloadTempPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        } else {
            return getFileStoragePath() + "/.temp/" + path;
        }
    }

    public String getFileStoragePath() {
        // DownloadPath set to 1, with a secondary volume present and a non-empty path for it,
        // selects that volume's app files directory. Every other case, including any other option
        // value, uses the app folder on primary external storage.
        int downloadOption = PreferenceUtils.getIntPref(context, "MovieBox", "DownloadPath", 0);
        if (downloadOption == 1) {
            if (isExternalStorageExist()) {
                String path = getExternalStoragePath();
                if (!TextUtils.isEmpty(path)) {
                    return path;
                }
            }
        }
        return SDCardPath() + "/MovieBox";
    }

    /**
     * Su dung de tao tam thoi folder thumb & temp tren external storage
     */

    public void makeExternalStorageDirs() {
        // With no secondary volume, getExternalStoragePath returns "", so these paths become
        // "/.thumb" and "/.temp".
        try {
            getInstance(context).createDir(new File(getExternalStoragePath() + "/.thumb"));
            getInstance(context).createDir(new File(getExternalStoragePath() + "/.temp"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds the album list from the database only when the file does not exist yet, so an existing
     * file is kept.
     */
    private void createAlbumListOnInstall() {
        try {
            String filePath = SDCardPath() + File.separator + "MovieBox" + File.separator + "albumlist";
            File file = new File(filePath);
            if (!file.exists()) {
                updateAlbumListFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the database's playlist string to the album list file as UTF-8, replacing any
     * existing file; updateAlbumListDatabase reads it back.
     */
    public void updateAlbumListFile() {
        try {
            String filePath = SDCardPath() + File.separator + "MovieBox" + File.separator + "albumlist";
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                delFile(file);
            }

            String playListString = DatabaseManager.getInstance(context).getAllPlayListString();

            // If the parent folder is missing, opening the stream throws and the exception is only
            // printed.
            FileOutputStream fileOutputStream = new FileOutputStream(file, false);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            outputStreamWriter.write(playListString);
            outputStreamWriter.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the album list file and passes it to the database as one JSON string. readLine strips
     * line breaks, so the lines are joined with nothing between them.
     */
    public void updateAlbumListDatabase() {
        try {
            String filePath = SDCardPath() + File.separator + "MovieBox" + File.separator + "albumlist";
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                FileInputStream fileInputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");

                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                StringBuilder stringBuilder = new StringBuilder();
                String tempString;
                while ((tempString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(tempString);
                }
                fileInputStream.close();
                String jsonString = stringBuilder.toString();
                DatabaseManager.getInstance(context).updatePlaylist(jsonString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createAllFolders() {
        // Setup order: folders on the secondary volume first, then the app folder on primary
        // storage before its hidden subfolders, since createSDDir makes one level at a time. Next
        // comes removal of the thumb and temp folders without the dot, and last the album list
        // file, whose folder now exists.
        makeExternalStorageDirs();
        createSDDir("MovieBox");
        createSDDir("MovieBox/.thumb");
        createSDDir("MovieBox/.temp");
        delSDDir("MovieBox/thumb");
        delSDDir("MovieBox/temp");
        createAlbumListOnInstall();
    }

    public int getContentType(String fileName,String path){
        // Returns -1 for an empty path, or for an existing file whose extension is not matched
        // below.
        int type = -1;
        if(TextUtils.isEmpty(path)){
            return type;
        }
        // When path names an existing file, the code comes from fileName's extension. Otherwise,
        // path is read as a content-type string such as getContentTypeFromFileName returns.
        if(new File(path).exists()){
            if (isFileWithExt(fileName, ".mp4")) {
                type = 0;
            } else if(isFileWithExt(fileName,".ts")){
                type = 0;
            } else if(isFileWithExt(fileName,".flv")){
                type = 0;
            } else if (isFileWithExt(fileName, ".jpg")) {
                type = 4;
            } else if (isFileWithExt(fileName, ".png")) {
                type = 4;
            } else if (isFileWithExt(fileName, ".m3u8")) {
                type = 7;
            }
        } else {
            // The playlist list is tested before "audio" because it contains audio/x-mpegurl and
            // would otherwise give 0.
            if(path.contains("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl")){
                type = 7;
            } else if (path.contains("audio")) {
                type = 0;
            } else if (path.contains("image")) {
                type = 4;
            } else if (path.contains("excel")
                    || path.contains("spreadsheetml.sheet")) {
                type = 1;
            } else if (path.contains("pdf")) {
                type = 3;
            } else if (path.contains("msword")
                    || path.contains("wordprocessingml.document")
                    || path.contains("application/rtf")) {
                type = 2;
            } else if (path.contains("ms-powerpoint")
                    || path.contains("presentationml.presentation")) {
                type = 5;
            } else if (path.contains("text")) {
                type = 6;
            } else {
                // video and any other content type
                type = 0;
            }
        }
        return type;
    }

}
