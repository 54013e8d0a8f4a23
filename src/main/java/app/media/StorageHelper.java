/*
 * Resolves and manages the app's on-device storage: it fixes a root folder by API level, derives
 * download, temp and thumbnail paths from that root or from the app-specific external folder, maps
 * document and file URIs to filesystem paths, and copies, moves, truncates, sizes and deletes
 * files. The path getters feed both the folder create and clear methods and callers' file
 * operations, so folders made by createDirectories match the paths handed out later. Below R, the
 * playlist store's export is mirrored in an "albumlist" file under getMovieBoxDir, written by
 * writeAlbumList and read back by readAlbumList. The shared state is the held Context and the path
 * prefixes set once in the constructor.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import app.browser2.MediaUtils;
import app.database.PlaylistStore;

import com.lornelio.moviebox.data.ContentItemData;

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
import java.nio.charset.StandardCharsets;

public class StorageHelper {
	
	/**
	 * Lazily created shared instance; getInstance builds it on the first call and keeps the
	 * Context from that call for every later caller.
	 */
	private static StorageHelper instance;
	
	private final Context context;
	/**
	 * Root prefix that always ends in the separator, so getMovieBoxDir can append the folder name
	 * without adding one.
	 */
	private final String rootDir;
	
	/**
	 * Once the instance exists, the context argument of later calls is ignored.
	 */
	public static StorageHelper getInstance(Context context) {
		if(instance == null) {
			instance = new StorageHelper(context);
		}
		return instance;
	}
	
	public StorageHelper(Context context) {
		this.context = context;
		// On R (API 30) and above the root is the public Downloads folder; below it the root is
		// the external storage directory itself.
		if (VERSION.SDK_INT >= VERSION_CODES.R) {
			rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator;
		} else {
			rootDir = Environment.getExternalStorageDirectory().getPath() + File.separator;
		}
		
		// The final field is declared further down but still must be assigned here, in the
		// constructor.
		filesDir = context.getFilesDir().getPath() + File.separator;
	}
	
	/**
	 * vol is a document id split on ':', so it must hold at least two elements: the volume name
	 * and the relative path. For "primary:Movies/a.mp4" the primary external directory plus
	 * "/Movies/a.mp4" is returned when it exists; otherwise SECONDARY_STORAGE and then
	 * EXTERNAL_STORAGE are tried, and the last candidate is returned without an existence check,
	 * so the result is never empty.
	 */
	private String resolveVolumePath(final String[] vol) {
		String filePath = "";
		String dir = "/" + vol[1];
		if (vol[0].equalsIgnoreCase("primary")) {
			filePath = Environment.getExternalStorageDirectory() + dir;
			if (fileExists(filePath)) return filePath;
		}
		filePath = System.getenv("SECONDARY_STORAGE") + dir;
		if (fileExists(filePath)) return filePath;
		filePath = System.getenv("EXTERNAL_STORAGE") + dir;
		return filePath;
	}
	
	private boolean fileExists(final String filePath) {
		File file = new File(filePath);
		return file.exists();
	}
	
	/**
	 * These three authority checks tell which system documents provider issued a URI;
	 * getPathFromUri branches on them in this order.
	 */
	private boolean isDownloadsDocument(final Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	
	private boolean isExternalStorageDocument(final Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	
	private boolean isMediaDocument(final Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	
	/**
	 * Only the "_data" column is queried and the value of the first row returned; a null or empty
	 * cursor gives null, and finally closes the cursor on every path, including exceptions from
	 * getColumnIndexOrThrow when the column is missing.
	 */
	private String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		final String projection[] = { "_data" };
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndexOrThrow("_data");
				return cursor.getString(index);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return null;
	}
	
	/**
	 * Matching is by substring, not prefix: the path counts if it contains the secondary storage
	 * path or the root download folder anywhere in it. Null or empty paths are false.
	 */
	private boolean isInAppStorage(String path) {
		if(TextUtils.isEmpty(path)) {
			return false;
		}
		
		// The hasSecondaryStorage guard matters because without a second volume
		// getSecondaryStoragePath returns "", and every string contains "", so every path would
		// match.
		if(hasSecondaryStorage() && path.contains(getSecondaryStoragePath())) {
			return true;
		}
		if(path.contains(getMovieBoxDir())) {
			return true;
		}
		return false;
	}
	
	/**
	 * getExternalFilesDirs returns one entry per shared volume with the primary at index 0, and an
	 * unavailable volume appears as null; so this is true only when a second, non-null entry
	 * exists. Any exception yields false.
	 */
	public boolean hasSecondaryStorage() {
		try {
			File[] files = context.getExternalFilesDirs(null);
			if(files.length > 1) {
				return files[1] != null;
			}
		} catch(Exception e) {
		}
		
		return false;
	}
	
	/**
	 * On R and above the second volume's app-specific folder is cut at "/Android/data/" down to
	 * its volume root, then "Download" and the same folder name getMovieBoxDir uses are appended,
	 * e.g. /storage/X/Android/data/p/files becomes /storage/X/Download/ plus that name. Below R
	 * the app-specific folder is returned unchanged. Without a usable second volume the result is
	 * "".
	 */
	public String getSecondaryStoragePath() {
		String path = "";
		try {
			File[] files = context.getExternalFilesDirs(null);
			if (VERSION.SDK_INT >= VERSION_CODES.R) {
				if(files.length > 1) {
					if(files[1] != null) {
						path = files[1].getAbsolutePath();
						path = path.substring(0, path.indexOf("/Android/data/"));
						path += File.separator + "Download" + File.separator + "MovieBox";
					}
				}
			} else {
				if(files.length > 1) {
					if(files[1] != null) {
						path = files[1].getAbsolutePath();
					}
				}
			}
			
		} catch(Exception e) {
		}
		
		return path;
	}
	
	/**
	 * A stored value of 1 under "DownloadPath" selects the second volume; any other value, the
	 * default 0, a missing volume or an empty path falls back to getMovieBoxDir.
	 */
	public String getDownloadDir() {
		int type = PrefsHelper.getIntPref(context, "MovieBox", "DownloadPath", 0);
		if (type == 1) {
			if(hasSecondaryStorage()) {
				String path = getSecondaryStoragePath();
				if (!TextUtils.isEmpty(path)) {
					return path;
				}
			}
		}
		return getMovieBoxDir();
	}
	
	/**
	 * No trailing separator; callers append "/" themselves.
	 */
	public String getMovieBoxDir() {
		return rootDir + "MovieBox";
	}
	
	/**
	 * App-internal files folder with a trailing separator, set in the constructor.
	 */
	private final String filesDir;
	
	/**
	 * Maps a URI to a filesystem path by provider: external storage documents through
	 * resolveVolumePath, downloads through display name or id, media documents through a
	 * MediaStore "_data" query, and file URIs by their path. Anything else, including an unknown
	 * media type, yields null.
	 */
	@SuppressLint("NewApi")
	public String getPathFromUri(final Uri uri) {
		if(isExternalStorageDocument(uri)) {
			// ExternalStorageProvider
			final String docId = DocumentsContract.getDocumentId(uri);
			// A docId such as "primary:Movies/a.mp4" splits into volume name and relative path.
			final String[] split = docId.split(":");
			String filePath = resolveVolumePath(split);
			if(!filePath.isEmpty()) {
				return filePath;
			}
		} else if(isDownloadsDocument(uri)) {
			// DownloadsProvider
			try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					String fileName = cursor.getString(0);
					String filePath = Environment.getExternalStorageDirectory().toString() + "/Download/" + fileName;
					if (!TextUtils.isEmpty(filePath)) {
						return filePath;
					}
				}
			}
			
			final String id = DocumentsContract.getDocumentId(uri);
			if(!TextUtils.isEmpty(id)) {
				// Raw ids carry the absolute path after the "raw:" prefix, which is removed here.
				if (id.startsWith("raw:")) {
					return id.replaceFirst("raw:", "");
				}
				String[] contentUriPrefixesToTry = new String[]{
					"content://downloads/public_downloads",
					"content://downloads/my_downloads"
				};
				// A numeric id returns the "_data" lookup from the first prefix, even if that is
				// null, so the second prefix is not reached. A non-numeric id makes parseLong
				// throw and the URI path is returned without its raw prefix; if that path is null
				// both passes fail the same way and the method ends with null.
				for (String contentUriPrefix : contentUriPrefixesToTry) {
					try {
						final Uri contentUri = ContentUris
							.withAppendedId(Uri.parse(contentUriPrefix), Long.parseLong(id));
						return getDataColumn(context, contentUri, null, null);
					} catch (NumberFormatException e) {
						// the id is not numeric, fall back to the raw path of the uri
						String path = uri.getPath();
						if (path != null) {
							return path.replaceFirst("^/document/raw:", "").replaceFirst("^raw:", "");
						}
					}
				}
			}
		} else if(isMediaDocument(uri)) {
			// MediaProvider
			final String docId = DocumentsContract.getDocumentId(uri);
			// Media ids look like "video:42": the part before ':' picks the MediaStore collection
			// and the number is matched against "_id".
			final String[] split = docId.split(":");
			final String type = split[0];
			Uri contentUri = null;
			
			switch (type) {
				case "image":
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					break;
				case "video":
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					break;
				case "audio":
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					break;
			}
			
			// Types other than image, video and audio have no collection here.
			if (contentUri == null) {
				return null;
			}
			final String selection = "_id=?";
			final String[] selectionArgs = new String[]{split[1]};
			
			return getDataColumn(context, contentUri, selection, selectionArgs);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		} 
		
		return null;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount is treated as unavailable.
	 */
	private boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}
	
	public String getStoragePath() {
		if(isExternalStorageMounted()) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return null;
	}
	
	/**
	 * Bytes free to apps are available blocks times block size in long arithmetic, e.g. 1,000,000
	 * blocks of 4096 bytes give 4,096,000,000. The result is 0 when storage is not mounted.
	 */
	public long getAvailableSpace() {
		String path = getStoragePath();
		if (!TextUtils.isEmpty(path)) {
			StatFs stat = new StatFs(path);
			
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong(); // in Byte
		}
		return 0;
	}
	
	/**
	 * Same calculation as getAvailableSpace but over all blocks, e.g. 2,000,000 blocks of 4096
	 * bytes give 8,192,000,000.
	 */
	public long getTotalSpace() {
		String path = getStoragePath();
		if (!TextUtils.isEmpty(path)) {
			StatFs stat = new StatFs(path);
			
			return stat.getBlockCountLong() * stat.getBlockSizeLong(); // in Byte
		}
		return 0;
	}
	
	/**
	 * An empty sub returns "", so callers never receive the bare temp folder. On R and above the
	 * temp folder sits in the app-specific external folder, giving "" if that is unavailable;
	 * below R it sits under the current download folder. No trailing separator is added.
	 */
	public String getTempPath(String sub) {
		String path = "";
		if(TextUtils.isEmpty(sub)) {
			return path;
		}
		
		if (VERSION.SDK_INT >= VERSION_CODES.R) {
			File file = context.getExternalFilesDir(null);
			path = file != null ? file.getAbsolutePath() + "/.temp/" + sub : "";
		} else {
			path = getDownloadDir() + "/.temp/" + sub;
		}
		
		return path;
	}
	
	/**
	 * On R and above a single-level mkdir is enough because getExternalFilesDir returns an
	 * existing app folder; below R temp folders are created under both the root and the secondary
	 * path. Exceptions are swallowed.
	 */
	public void createTempDirs() {
		try {
			if (VERSION.SDK_INT >= VERSION_CODES.R) {
				File file = context.getExternalFilesDir(null);
				if (file != null) {
					File tmp_dir = new File(file.getAbsolutePath(), ".temp");
					if(tmp_dir.mkdir()) {
						Log.d("Make Folder", "Success make folder");
					}
				}
			} else {
				makeFolder(new File(getMovieBoxDir(), ".temp"));
				makeFolder(new File(getSecondaryStoragePath(), ".temp"));
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Removes the same temp locations createTempDirs makes, recursively through deleteFolder.
	 */
	public void clearTempDirs() {
		try {
			if (VERSION.SDK_INT >= VERSION_CODES.R) {
				File file = context.getExternalFilesDir(null);
				if (file != null) {
					deleteFolder(new File(file.getAbsolutePath(), ".temp"));
				}
			} else {
				deleteFolder(new File(getMovieBoxDir(), ".temp"));
				deleteFolder(new File(getSecondaryStoragePath(), ".temp"));
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Same locations and pattern as createTempDirs, for the thumbnail folder that getThumbFilePath
	 * points into.
	 */
	public void createThumbDirs() {
		try {
			if (VERSION.SDK_INT >= VERSION_CODES.R) {
				File file = context.getExternalFilesDir(null);
				if (file != null) {
					File thumb_dir = new File(file.getAbsolutePath(), ".thumb");
					if (!thumb_dir.exists()) {
						if(thumb_dir.mkdir()) {
							Log.d("Make Folder", "Success make folder");
						}
					}
				}
			} else {
				makeFolder(new File(getMovieBoxDir(), ".thumb"));
				makeFolder(new File(getSecondaryStoragePath(), ".thumb"));
			}
		} catch(Exception e) {
		}
	}
	
	public void clearThumbDirs() {
		try {
			if (VERSION.SDK_INT >= VERSION_CODES.R) {
				File file = context.getExternalFilesDir(null);
				if (file != null){
					deleteFolder(new File(file.getAbsolutePath(), ".thumb"));
				}
			} else {
				deleteFolder(new File(getMovieBoxDir(), ".thumb"));
				deleteFolder(new File(getSecondaryStoragePath(), ".thumb"));
			}
		} catch(Exception e) {
		}
	}
	
	// Browser data the web pages stored: DOM storage, databases and saved form entries
	public void clearWebData() {
		// WebStorage and WebViewDatabase are process-wide, so every WebView in the app loses this
		// data.
		WebStorage.getInstance().deleteAllData();
		WebViewDatabase.getInstance(context).clearFormData();
	}
	
	// The WebView's HTTP cache under the app's cache folder
	public void clearWebCache() {
		deleteFolder(new File(context.getCacheDir(), "WebView"));
	}
	
	/**
	 * The root folder is made before ensureAlbumList, because that method writes into
	 * getMovieBoxDir.
	 */
	public void createDirectories() {
		makeFolder(new File(getMovieBoxDir()));
		makeFolder(new File(getSecondaryStoragePath()));
		createTempDirs();
		createThumbDirs();
		if (VERSION.SDK_INT < VERSION_CODES.R) {
			ensureAlbumList();
		}
	}
	
	/**
	 * mkdirs also creates missing parents; an existing path, even a plain file, is left untouched.
	 */
	public void makeFolder(File folder) {
		if(!folder.exists()) {
			if (folder.mkdirs()) {
				Log.d("Make Folder", "Success make folder");
			}
		}
	}
	
	/**
	 * An existing albumlist is kept as is; only a missing one is created from the current playlist
	 * store.
	 */
	private void ensureAlbumList() {
		try {
			final File file = new File(getMovieBoxDir(), "albumlist");
			if (!file.exists()) { // => create album list
				writeAlbumList();
			}
		} catch(Exception exp) {
		}
	}
	
	/**
	 * Lines are joined without separators, so line breaks in the file never reach importPlaylists.
	 * A missing file or a directory at that path returns quietly, and read or import errors are
	 * swallowed.
	 */
	public void readAlbumList() {
		if (VERSION.SDK_INT < VERSION_CODES.R) {
			try {
				final File file = new File(getMovieBoxDir(), "albumlist");
				if (!file.exists() || !file.isFile()) {
					return;
				}
				
				final InputStream inputStream = new FileInputStream(file);
				final InputStreamReader inputChars = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
				final BufferedReader inBuffer = new BufferedReader(inputChars);
				
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = inBuffer.readLine()) != null) {
					builder.append(line);
				}
				
				inputStream.close();
				
				final String data = builder.toString();
				PlaylistStore playlistStore = PlaylistStore.getInstance(context);
				playlistStore.importPlaylists(data);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Any existing file is deleted first, then the export is written as UTF-8; closing the writer
	 * flushes it and closes the underlying stream.
	 */
	public void writeAlbumList() {
		if (VERSION.SDK_INT < VERSION_CODES.R) {
			try {
				final File file = new File(getMovieBoxDir(), "albumlist");
				if (file.exists() && file.isFile()) {
					deleteFile(file);
				}
				
				PlaylistStore playlistStore = PlaylistStore.getInstance(context);
				String data = playlistStore.exportPlaylists();
				final FileOutputStream outputStream = new FileOutputStream(file, false);
				final OutputStreamWriter outputChars = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
				outputChars.write(data);
				outputChars.close();
			} catch(Exception e) {
			}
		}
	}
	
	/**
	 * Recursive delete. A null or missing folder is a no-op and a path that is a plain file is
	 * left alone. If listFiles returns null the folder itself is still tried; otherwise children
	 * are removed first, since the folder's own delete only succeeds once it is empty.
	 */
	public void deleteFolder(File folder) {		
		if(folder == null) {
			return;
		}
		
		if(folder.exists()) {
			if(folder.isFile()) {
				return;
			}
			
			try {
				File[] children = folder.listFiles();
				if(children == null) { // => children cannot be listed.
					if (folder.delete()) {
						Log.d("Delete Folder", "Success delete folder");
					}
					return;
				}
				
				for(File child : children) {
					if(child.isFile()) {
						if (child.delete()) {
							Log.d("Delete File", "Success delete file");
						}
					} else if(child.isDirectory()) {
						deleteFolder(child); // => delete subfolder.
					}
				}
				if (folder.delete()) {
					Log.d("Delete Folder", "Success delete folder");
				}
			} catch(Exception e) {
			}
		}
	}

	/**
	 * String form used by truncateFile to rename the trimmed copy back over the original.
	 */
	void moveFile(String from, String to) throws IOException{
		moveFile(new File(from), new File(to));
	}

	/**
	 * Never tries a rename, so it also works across volumes; the source is deleted only when
	 * copyFile returned true.
	 */
	public  void moveFileIfCopied(File from, File to) throws IOException {
		boolean copied = copyFile(from, to);
		if(!copied){
			return;
		}

		deleteFile(from);
	}

	/**
	 * An existing destination is deleted first so the rename does not meet an existing target.
	 * After a successful rename the source no longer exists, so the following deleteFile does
	 * nothing. When rename fails, directories go through copyDirectory and files through copyFile,
	 * and false is returned only for a missing source or a refused file copy.
	 */
	public boolean moveFile(File from, File to) throws IOException {
		if (to.exists()) {
			if (to.delete()) {
				Log.d("Delete File", "Success delete file");
			}
		}
		
		if (!from.exists())
			return false;
		if (from.renameTo(to)) { // => move in same partition
			deleteFile(from);
			return true;
		} else {
			// => Failed, move in other partition
			if (from.isDirectory()) {
				copyDirectory(from, to); // => copy file folder.
			} else {
				if(!copyFile(from, to)) {
					return false; // => copy file
				}
			}
			
			deleteFile(from);
			return true;
		}
	}

	/**
	 * Returns false without writing when the source is missing or a directory, or dest is a
	 * directory; an existing dest file is overwritten. Bytes move in 1 KB chunks and IO errors
	 * propagate.
	 */
	public boolean copyFile(File source, File dest) throws IOException {
		if (!source.exists() || source.isDirectory() || dest.isDirectory())
			return false;

		FileInputStream inStream = new FileInputStream(source);
		InputStream inBuffer = new BufferedInputStream(inStream);
		FileOutputStream fos = new FileOutputStream(dest);
		OutputStream outBuffer = new BufferedOutputStream(fos);

		byte[] buf = new byte[1024];
		int len;
		while ((len = inBuffer.read(buf)) != -1) {
			outBuffer.write(buf, 0, len);
		}
		outBuffer.flush();
		fos.flush();
		outBuffer.close();
		inBuffer.close();
		fos.close();
		inStream.close();
		
		return true;
	}
	
	/**
	 * Recursively recreates the tree under dest, creating folders with mkdirs; copyFile results
	 * are not checked.
	 */
	public void copyDirectory(File source, File dest) throws IOException {
		if (source.isDirectory() && source.exists()) {
			makeFolder(dest);
			File[] children = source.listFiles();
			if (children != null) {
				for (File file : children) {
					if (file.isFile()) {
						copyFile(file, new File(dest.getPath() + "/" + file.getName()));
					} else if (file.isDirectory()) {
						File newDest = new File(dest.getPath() + "/" + file.getName());
						copyDirectory(file, newDest);
					}
				}
			}
		}
	}

	/**
	 * Copies until end of stream in 4 KB chunks, overwriting output. The input stream is not
	 * closed here, so it stays owned by the caller.
	 */
	public boolean writeStreamToFile(InputStream inputStream, File output) throws IOException {
		if (inputStream == null || output.isDirectory())
			return false;

		FileOutputStream outputStream = new FileOutputStream(output);
		OutputStream outBuffer = new BufferedOutputStream(outputStream);

		byte[] buffer = new byte[4 * 1024];
		int read;

		while ((read = inputStream.read(buffer)) != -1) {
			outBuffer.write(buffer, 0, read);
		}
		outBuffer.flush();
		outputStream.flush();
		outBuffer.close();
		outputStream.close();

		return true;
	}
	
	/**
	 * Keeps the first size bytes by copying them into path + "_1", deleting the original and
	 * moving the copy back. With size 10000 and full 4096-byte reads, the totals run 4096, 8192,
	 * then 12288; the third chunk is cut to 4096 - 2288 = 1808 bytes, so 10000 are written. A file
	 * shorter than size is copied whole.
	 */
	public void truncateFile(String path, long size) {
		try {
			File file = new File(path);
			FileInputStream inStream = new FileInputStream(file);
			InputStream inBuffer = new BufferedInputStream(inStream);
			File newFile = new File(path + "_1");
			FileOutputStream fos = new FileOutputStream(newFile);
			OutputStream outBuffer = new BufferedOutputStream(fos);

			long total = 0;
			byte[] buf = new byte[4096];
			int len;
			while ((len = inBuffer.read(buf)) != -1) {
				total += len;
				if(total > size) {
					len -= (total - size);
					outBuffer.write(buf, 0, len);
					break;
				}
				outBuffer.write(buf, 0, len);
			}
			outBuffer.flush();
			fos.flush();
			outBuffer.close();
			inBuffer.close();
			fos.close();
			inStream.close();
			
			deleteFile(file);
			moveFile(path + "_1", path);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Directories are skipped and a failed delete is silent.
	 */
	public void deleteFile(File file) {
		if(!file.isDirectory()) {
			if(file.delete()) {
				Log.d("Delete File", "Success delete file");
			}
		}
	}
	
	/**
	 * For items accepted by MediaUtils.isM3u8Item, the summary names a folder under the download
	 * directory, which is removed recursively. Otherwise a non-empty backdrop URL is deleted as a
	 * content URI; without one, the first tag is a file path that is deleted only when the release
	 * date is set or isInAppStorage accepts it. Unless that check returns early, the file at the
	 * author path is deleted afterwards. Exceptions, such as an empty tag list, are swallowed.
	 */
	public void deleteItemFiles(Context context, ContentItemData item) {
		if(context == null || item == null) {
			return;
		}
		
		try {
			if(MediaUtils.isM3u8Item(item)) {
				String filePath = StorageHelper.getInstance(context).getDownloadFilePath(item.getSummary());
				File file = new File(filePath);
				StorageHelper.getInstance(context).deleteFolder(file);
			} else {
				if (!TextUtils.isEmpty(item.getBackdropUrl())) {
					context.getContentResolver().delete(Uri.parse(item.getBackdropUrl()), null, null);
				} else {
					String tags = item.getReleaseDate();
					String tag = item.getTags().get(0);
					if (TextUtils.isEmpty(tags) && !isInAppStorage(tag)) {
						return;
					}
					File file = new File(tag);
					StorageHelper.getInstance(context).deleteFile(file);
				}
			}

			File file = new File(item.getAuthor());
			StorageHelper.getInstance(context).deleteFile(file);
		} catch(Exception e) {
		}
	}
	
	/**
	 * Sums file lengths in bytes, recursing into everything that is not a plain file. listFiles
	 * gives null for non-directories, so those add 0, and a null folder is caught and yields 0.
	 */
	public long getFolderSize(File folder) {
		long size = 0;
		try {
			
			File[] children = folder.listFiles();
			if (children != null) {
				for (File file : children) {
					if (file.isFile()) {
						size += file.length(); 
					} else {
						size += getFolderSize(file); 
					}
			    }
			}
		} catch(Exception e) {
		}
		return size; 
	}
	
	/**
	 * Length in bytes of the installed package file at publicSourceDir, or 0 when the package is
	 * not found.
	 */
	public long getApkSize() {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.lornelio.moviebox", 0);
			File file = new File(appInfo.publicSourceDir);
			long size = file.length();
			return size;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return 0;
	}
	
	/**
	 * For example "a.mp4" gives <download dir>/a.mp4; an empty name returns "" rather than the
	 * folder itself.
	 */
	public String getDownloadFilePath(String filename) {
		if(TextUtils.isEmpty(filename)) {
			return "";
		}
	
		return getDownloadDir() + "/" + filename;
	}
	
	/**
	 * Follows the same location rules as getTempPath, under ".thumb" instead of ".temp".
	 */
	public String getThumbFilePath(String filename) {
		if(TextUtils.isEmpty(filename)) {
			return "";
		}
		String path;
		if (VERSION.SDK_INT >= VERSION_CODES.R) {
			File file = context.getExternalFilesDir(null);
			path = file != null ? file.getAbsolutePath() + "/.thumb/" + filename : "";
		} else {
			path = getDownloadDir() + "/.thumb/" + filename;
		}
		return path;
	}
	
	/**
	 * With an empty dir getTempPath returns "", so the result is "/" plus filename.
	 */
	public String getTempFilePath(String dir, String filename) {
		return getTempPath(dir) + "/" + filename;
	}
	
	/**
	 * Checks are substring tests in order, so an earlier key wins: a full Word OOXML mime type
	 * contains none of video, image, pdf, audio or msword and reaches ".docx", and "text/plain"
	 * gives ".txt". An empty name becomes "file", and an empty or unmatched mime type falls back
	 * to ".mp4".
	 */
	public String buildFileName(String fileName, String mimeType) {
		if(TextUtils.isEmpty(fileName)) {
			fileName = "file";
		}
		
		if(TextUtils.isEmpty(mimeType)) {
			return fileName + ".mp4";
		}
		if(mimeType.contains("video")) {
			return fileName + ".mp4";
		} else if(mimeType.contains("image")) {
			return fileName + ".jpg";
		} else if(mimeType.contains("pdf")) {
			return fileName + ".pdf";
		} else if(mimeType.contains("audio")) {
			return fileName + ".mp3";
		} else if(mimeType.contains("msword")) {
			return fileName + ".doc";
		} else if(mimeType.contains("wordprocessingml.document")) {
			return fileName + ".docx";
		} else if(mimeType.contains("application/rtf")) {
			return fileName + ".doc";
		} else if(mimeType.contains("excel")) {
			return fileName + ".xls";
		} else if(mimeType.contains("spreadsheetml.sheet")) {
			return fileName + ".xlsx";
		} else if(mimeType.contains("ms-powerpoint")) {
			return fileName + ".ppt";
		} else if(mimeType.contains("presentationml.presentation")) {
			return fileName + ".pptx";
		} else if(mimeType.contains("text")) {
			return fileName + ".txt";
		} else if(mimeType.contains("application/x-rar-compressed")) {
			return fileName + ".rar";
		}
		return fileName + ".mp4";
	}
	
	/**
	 * A non-empty cover URL is returned as the item's mime type unchanged. Otherwise the first
	 * tag's extension maps to keyword strings that buildFileName and getTypeByMime match with
	 * contains; a missing tag or unknown extension gives "".
	 */
	public String getMimeType(ContentItemData item) {
		if(!TextUtils.isEmpty(item.getCoverUrl())) {
			return item.getCoverUrl();
		}
		if(item.getTags() != null && !item.getTags().isEmpty()) {
			String tag = item.getTags().get(0);
			if(hasExtension(tag, ".mp4")) {
				return "video";
			} else if(hasExtension(tag, ".jpg") || hasExtension(tag, ".png")) {
				return "image";
			} else if(hasExtension(tag, ".pdf")) {
				return "pdf";
			} else if(hasExtension(tag, ".mp3")) { 
				return "audio";
			} else if(hasExtension(tag, ".doc")) { 
				return "msword";
			} else if(hasExtension(tag, ".docx")) { 
				return "wordprocessingml.document";
			} else if(hasExtension(tag, ".doc")) { 
				return "application/rtf";
			} else if(hasExtension(tag, ".xls")) { 
				return "excel";
			} else if(hasExtension(tag, ".xlsx")) { 
				return "spreadsheetml.sheet";
			} else if(hasExtension(tag, ".ppt")) { 
				return "ms-powerpoint";
			} else if(hasExtension(tag, ".pptx")) { 
				return "presentationml.presentation";
			} else if(hasExtension(tag, ".txt")) { 
				return "text";
			} else if(hasExtension(tag, ".rar")) { 
				return "application/x-rar-compressed";
			} else if(hasExtension(tag, ".m3u8")) {
				return "application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl";
			}
		}
		return "";
	}
	
	/**
	 * Uses the same extension-to-keyword table as getMimeType, applied to a name, with "" for an
	 * empty name or an unknown extension.
	 */
	public String getMimeTypeByName(String title) {
		if(TextUtils.isEmpty(title)) {
			return "";
		}
		if(hasExtension(title, ".mp4")) {
			return "video";
		} else if(hasExtension(title, ".jpg") || hasExtension(title, ".png")) {
			return "image";
		} else if(hasExtension(title, ".pdf")) {
			return "pdf";
		} else if(hasExtension(title, ".mp3")) { 
			return "audio";
		} else if(hasExtension(title, ".doc")) { 
			return "msword";
		} else if(hasExtension(title, ".docx")) { 
			return "wordprocessingml.document";
		} else if(hasExtension(title, ".doc")) { 
			return "application/rtf";
		} else if(hasExtension(title, ".xls")) { 
			return "excel";
		} else if(hasExtension(title, ".xlsx")) { 
			return "spreadsheetml.sheet";
		} else if(hasExtension(title, ".ppt")) { 
			return "ms-powerpoint";
		} else if(hasExtension(title, ".pptx")) { 
			return "presentationml.presentation";
		} else if(hasExtension(title, ".txt")) { 
			return "text";
		} else if(hasExtension(title, ".rar")) { 
			return "application/x-rar-compressed";
		} else if(hasExtension(title, ".m3u8")) {
			return "application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl";
		}
		
		return "";
	}
	
	/**
	 * Each listed character, space, '#' and '%' included, becomes '_', so "my video?.mp4" becomes
	 * "my_video_.mp4". Null or empty input becomes "unknown", while an all-whitespace name trims
	 * to "" and is returned as such. One leading '.' is dropped, so ".x" becomes "x". Names over
	 * 200 bytes in the default charset are cut to 200 bytes, and then their last two characters
	 * are replaced by a single '~'.
	 */
	public String sanitizeFileName(String fileName) {
		char[] chars = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', ' ', '#', '%'};
		fileName = (TextUtils.isEmpty(fileName) ? "unknown" : fileName).trim();
		if(TextUtils.isEmpty(fileName)) {
			return "";
		}
		
		int len = chars.length;
		for(int i = 0; i < len; i++) {
			fileName = fileName.replace(chars[i], '_');
		}
		
		// check . as first character
		if (!TextUtils.isEmpty(fileName)) {
			if (fileName.charAt(0) == '.') {
				fileName = fileName.substring(1);
			}
		}
		
		// limit the name to 200 bytes
		try {
			byte[] bytes = fileName.getBytes();
			if (bytes.length > 200) {
				fileName = new String(bytes, 0, 200);
				fileName = fileName.substring(0, fileName.length() - 2) + "~";
			}
		} catch (Exception exp) {
		}
		return fileName;
	}
	
	/**
	 * Compares from the last '.' to the end, case-insensitively, dot included, so ext must carry
	 * its dot: "a.MP4" matches ".mp4", and "a.tar.gz" has ".gz". A dot in a folder name counts
	 * when the file name itself has none.
	 */
	public boolean hasExtension(String filePath, String ext) {
		if(TextUtils.isEmpty(filePath) || TextUtils.isEmpty(ext)) {
			return false;
		}
		
		int n = filePath.lastIndexOf(".");
		if(n == -1) {
			return false;
		}
		String fileExt = filePath.substring(n);
		if(TextUtils.isEmpty(fileExt)) {
			return false;
		}
		return fileExt.equalsIgnoreCase(ext);
	}
	
	/**
	 * The joined m3u8 string is tested first because it contains "audio" and would otherwise take
	 * the audio branch. Unmatched and video mime types both give 0, the same value as audio.
	 */
	public int getTypeByMime(String mime) {
		int type = 0;
		if(mime.contains("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl")) {
			type = 7;
		} else if(mime.contains("audio")) {
			type = 0;
		} else if(mime.contains("image")) {
			type = 4;
		} else if(mime.contains("excel") || mime.contains("spreadsheetml.sheet")) {
			type = 1;
		} else if(mime.contains("pdf")) {
			type = 3;
		} else if(mime.contains("msword") || mime.contains("wordprocessingml.document") || mime.contains("application/rtf")) {
			type = 2;
		} else if(mime.contains("ms-powerpoint") || mime.contains("presentationml.presentation")) {
			type = 5;
		} else if(mime.contains("text")) {
			type = 6;
		} else if(mime.contains("video")) {
			type = 0;
		}
		return type;
	}
	
	/**
	 * File.length gives 0 for a missing file, so the result is 0 then.
	 */
	public float getFileSize(String filePath) {
		File file = new File(filePath);
		float size = file.length();
		return size; // in byte. KB=1024B, MB=1024 1024B. GB=1024 1024 1024B.
	}

	/**
	 * Cuts at the last '.', so "a.b.mp4" becomes "a.b" and ".temp" becomes ""; null stays null and
	 * a name without a dot is returned unchanged.
	 */
	public String removeExtension(String fileName) {
		if(fileName == null) {
			return null;
		}
		
		int n = fileName.lastIndexOf(".");
		if(n > -1) {
			return fileName.substring(0, n);
		} else {
			return fileName;
		}
	}
	
	/**
	 * mime is first tried as a filesystem path: if a file exists there, the type comes from
	 * filePath's extension, defaulting to 0. Otherwise mime is classified exactly as in
	 * getTypeByMime. Only an empty mime returns -1.
	 */
	public int getTypeByFile(String filePath, String mime) {
		int type = -1;
		if(TextUtils.isEmpty(mime)) {
			return type;
		}
		
		File file = new File(mime);
		if(file.exists()) {
			type = 0;
			if(hasExtension(filePath, ".mp4")) {
				type = 0; // => video
			} else if(hasExtension(filePath, ".ts")) {
				type = 0; // => video
			} else if(hasExtension(filePath, ".flv")) {
				type = 0; // => video
			} else if(hasExtension(filePath, ".jpg") || hasExtension(filePath, ".png")) {
				type = 4; // => image
			} else if(hasExtension(filePath, ".m3u8")) {
				type = 7; // => hls link
			}
		} else {
			type = 0;
			if(mime.contains("application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl")) {
				type = 7;
			} else if(mime.contains("audio")) {
				type = 0;
			} else if(mime.contains("image")) {
				type = 4;
			} else if(mime.contains("excel") || mime.contains("spreadsheetml.sheet")) {
				type = 1;
			} else if(mime.contains("pdf")) {
				type = 3;
			} else if(mime.contains("msword") || mime.contains("wordprocessingml.document") || mime.contains("application/rtf")) {
				type = 2;
			} else if(mime.contains("ms-powerpoint") || mime.contains("presentationml.presentation")) {
				type = 5;
			} else if(mime.contains("text")) {
				type = 6;
			} else if(mime.contains("video")) {
				type = 0;
			}
		}
		return type;
	}

}
