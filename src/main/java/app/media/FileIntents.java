package app.media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Opens files and pages in other apps by MIME type, and lists the runtime permissions the app
 * still lacks.
 */
public class FileIntents {

    public static void openVideo(Context context, Uri uri) {
        open(context, uri, "video/*");
    }

    public static void openImage(Context context, Uri uri) {
        open(context, uri, "image/*");
    }

    public static void openPdf(Context context, Uri uri) {
        open(context, uri, "application/pdf");
    }

    public static void openWordDocument(Context context, Uri uri) {
        open(context, uri, "application/msword");
    }

    public static void openSpreadsheet(Context context, Uri uri) {
        open(context, uri, "application/vnd.ms-excel");
    }

    public static void openPresentation(Context context, Uri uri) {
        open(context, uri, "application/vnd.ms-powerpoint");
    }

    public static void openText(Context context, Uri uri) {
        open(context, uri, "text/plain");
    }

    public static void openUrl(Context context, String url) {
        open(context, Uri.parse(url), null);
    }

    /**
     * The chooser lets the user pick the app, and says so when no app can open the type.
     */
    private static void open(Context context, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Files go to the app's folders and the shared Download folder: from Android 13 on that needs
     * no storage permission, from 11 on only reading does, and before that both.
     */
    public static ArrayList<String> getMissingStoragePermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getMissing(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return getMissing(context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static ArrayList<String> getMissingNotificationPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return null;
        }
        return getMissing(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Null when every permission is granted.
     */
    private static ArrayList<String> getMissing(Context context, String... permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.isEmpty() ? null : missing;
    }
}
