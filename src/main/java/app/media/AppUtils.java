/*
 * Static helpers for a media app: toasts (including a download-finished toast whose thumbnail is
 * picked by MIME type), unit conversion, duration and size text, hashing to hex, shuffle orders
 * for playback, process and task checks, the system rotation setting, user-agent labels and
 * handing URLs to other apps. The shuffle helpers chain together: getNoDuplicateRandom makes a
 * random permutation, buildShuffleOrder moves the starting item to the front,
 * getUniqueNumByPlayNum finds an item's position in that order, and getDataFromList turns the
 * order into text. The only state shared between calls is the builder, formatter and argument
 * array used by formatDuration(Context, float); every other method keeps nothing between calls.
 */
package app.media;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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

import app.browser2.MediaUtils;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import me.drakeet.support.toast.BadTokenListener;
import me.drakeet.support.toast.ToastCompat;

public class AppUtils {

    /**
     * Shared by every formatDuration(Context, float) call and cleared before each use. The
     * formatter keeps the default locale read when the class was loaded.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    /**
     * Five values the duration format strings can pick by position: whole hours, total minutes,
     * minutes within the hour, total seconds and seconds within the minute.
     */
    private static final Object[] sTimeArgs = new Object[5];

    /**
     * Uppercase digits, used only by toHexString; convertToHex builds lowercase digits itself.
     */
    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * The signature permission that the manifest declares: before API 33, receivers of the app's
     * own broadcasts are registered with it, so that other apps can't reach them.
     */
    public static String receiverPermission(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }

    public static void setAlpha(View view, float alpha) {
        // A null view is ignored, so callers can pass a view that may not be inflated yet.
        if (view == null)
            return;
        view.setAlpha(alpha);
    }


    /**
     * The toast is centred, with bottomMargin as its vertical offset in pixels; any exception is
     * printed and swallowed, so a failed toast never reaches the caller.
     */
    public static void showToast(Context context, String message, int bottomMargin) {
        try {
            ToastCompat toastCompat = ToastCompat.makeText(context, message, Toast.LENGTH_SHORT);
            // A text toast has no view from Android 11 on (target SDK 30 and up), and the listener
            // needs one: it is set only where there is a view to guard.
            if (toastCompat.getView() != null) {
                toastCompat.setBadTokenListener(new BadTokenListener() {
                    @Override
                    public void onBadTokenCaught(Toast toast) {
                        Log.e("failed toast", message);
                    }
                });
            }
            toastCompat.setGravity(Gravity.CENTER, 0, bottomMargin);
            toastCompat.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the three-argument version, this one sets the bad-token listener unconditionally and
     * lets the caller choose the gravity and duration.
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

    public static void showDownloadNotification(Context context, String title, String path, String mimeType, RoundedImageLoader thumbnailLoader) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the view is handed to the Toast as its whole content.
        View downloadToastView = inflater.inflate(R.layout.layout_download_finish_toast, null);
        TextView tvTitle = (TextView) downloadToastView.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        ImageView ivThumb = (ImageView) downloadToastView.findViewById(R.id.iv_thumb);
        // The first matching branch wins. An empty MIME type shows the file itself as its
        // thumbnail. An HLS type with a non-empty path falls through to the checks below. Types
        // that match none of the keywords (for example a video type) also load the file path.
        if (TextUtils.isEmpty(mimeType)){
            thumbnailLoader.display(ImageDownloader.Scheme.FILE.wrap(path), ivThumb, false);
        }
        else if (MediaUtils.isHlsType(mimeType) && TextUtils.isEmpty(path)){
            thumbnailLoader.display("drawable://" + R.drawable.img_default_format, ivThumb, false);
        }
        else if (mimeType.contains("pdf")){
            thumbnailLoader.display("drawable://" + R.drawable.img_pdf_format, ivThumb, false);
        }
        else if (mimeType.contains("audio")){
            thumbnailLoader.display("drawable://" + R.drawable.img_music_format, ivThumb, false);
        }
        else if (mimeType.contains("msword")){
            thumbnailLoader.display("drawable://" + R.drawable.img_doc_format, ivThumb, false);
        }
        else if (mimeType.contains("wordprocessingml.document")){
            thumbnailLoader.display("drawable://" + R.drawable.img_doc_format, ivThumb, false);
        }
        else if (mimeType.contains("application/rtf")){
            thumbnailLoader.display("drawable://" + R.drawable.img_doc_format, ivThumb, false);
        }
        else if (mimeType.contains("excel")){
            thumbnailLoader.display("drawable://" + R.drawable.img_excel_format, ivThumb, false);
        }
        else if (mimeType.contains("spreadsheetml.sheet")){
            thumbnailLoader.display("drawable://" + R.drawable.img_excel_format, ivThumb, false);
        }
        else if (mimeType.contains("ms-powerpoint")){
            thumbnailLoader.display("drawable://" + R.drawable.img_ppt_format, ivThumb, false);
        }
        else if (mimeType.contains("presentationml.presentation")){
            thumbnailLoader.display("drawable://" + R.drawable.img_ppt_format, ivThumb, false);
        }
        else if (mimeType.contains("text")){
            // Tested after the Office types, so a type such as
            // "application/vnd.openxmlformats-officedocument.wordprocessingml.document" gets the
            // doc icon before the text check runs.
            thumbnailLoader.display("drawable://" + R.drawable.img_txt_format, ivThumb, false);
        }
        else{
            thumbnailLoader.display(ImageDownloader.Scheme.FILE.wrap(path), ivThumb, false);
        }

        Toast toast = null;
        try {
            toast = new Toast(context);
            // A fixed offset of 300 pixels below the centre, independent of screen density.
            toast.setGravity(Gravity.CENTER, 0, 300);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(downloadToastView);
            toast.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static int dpToPx(Context context,float dipValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative input: 10 dp
        // at density 2.625 gives 26.25 + 0.5 = 26.75, so the result is 26.
        return (int) (dipValue * scale + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return BitmapHelper.getScreenSize(context)[0];
    }

    /***
     * Runs the task on the thread pool executor; the task is cancelled if it cannot be started.
     */
    public static <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
        try {
            // Uses the thread pool, so the task runs in parallel with other tasks instead of
            // queueing behind them on the default serial executor. Starting a task a second time
            // throws, and the catch then only marks it cancelled.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        catch (Exception e) {
            task.cancel(true);
        }
    }

    /**
     * Whole seconds pick the format: under 3600 the short one, otherwise the long one. For 3725 s
     * the arguments are 1, 62, 2, 3725 and 5, i.e. 1 hour, 2 minutes and 5 seconds.
     */
    public static String formatDuration(Context context, float seconds) {
        long secs = (long) seconds;
        String durationformat = context.getString(
                secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);

        /* Provide multiple arguments so the format can be changed easily
         * by modifying the xml. */
        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        // format appends to sFormatBuilder and toString returns the whole builder, which is why
        // the builder is emptied first.
        return sFormatter.format(durationformat, timeArgs).toString();
    }

    /**
     * Divides by 1024 until the value drops below 1, stopping at GB. 1536 gives "1.50 KB".
     * String.format uses the default locale, so the decimal separator can be a comma, and a
     * negative size always prints in bytes.
     */
    public static String formatSize(float capacity) {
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

    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }

        // Null is rejected above, before URLUtil is called.
        boolean isUrl = URLUtil.isValidUrl(url);
        return isUrl;
    }

    /**
     * True when the URL names its scheme, such as "https://host/a.ts"; a segment path relative to
     * its playlist, such as "a.ts" or "/live/a.ts", gives false.
     */
    public static boolean isAbsoluteUrl(String url) {
        return !TextUtils.isEmpty(url) && Uri.parse(url).isAbsolute();
    }

    /**
     * Two uppercase hex characters per byte; the masks take the high and low nibble from the
     * byte's bits, so a byte of -1 gives "FF".
     */
    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte aB : b) {
            sb.append(HEX_DIGITS[(aB & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[aB & 0x0f]);

        }
        return sb.toString();
    }

    public static String md5(String input){
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset; a null input throws here. The empty
            // string is returned only when MD5 is unavailable.
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();
            return toHexString(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The do-while runs exactly twice per byte: first the high nibble, then the low one. 0x3C
     * becomes "3c", and a SHA-1 digest gives 40 characters.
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
     * SHA-1 in lowercase hex; throws instead of returning "" as md5 does.
     */
    public static String hashString(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        md.update(text.getBytes("UTF-8"));
        sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    /**
     * Rejection sampling: it draws indexes until it hits one not yet taken, so the result is a
     * permutation of 0 to range-1. A range of 0 gives an empty list, and a negative range throws
     * when the flag array is created. The later picks need many draws as fewer free indexes
     * remain.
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
     * With range 4, start 2 and a permutation of [3, 2, 0, 1], the 2 is removed by index, giving
     * [2, 3, 0, 1]. If initPlayNum is not in 0 to range-1, nothing is removed and the list has
     * range+1 entries.
     */
    public static ArrayList<Integer> buildShuffleOrder(int range, int initPlayNum){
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
     * Returns the position of num in the shuffle order. An absent num and all invalid input also
     * return 0, so they can't be told apart from the first position.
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

    public static String getDataFromList(ArrayList<Integer> randomList) {
        StringBuilder sb = new StringBuilder();
        if (randomList == null || randomList.size() <= 0)
            return "";
        for (int i = 0; i < randomList.size(); i++) {
            sb.append(randomList.get(i)).append(",");
        }
        // Drops the trailing comma: [2, 3, 0, 1] becomes "2,3,0,1".
        String randomData = sb.substring(0, sb.length() - 1);
        return new StringBuilder(randomData).toString();
    }

    public static boolean isActivityInStack(Class activityClass) {
        try {
            ActivityManager activityManager = (ActivityManager) MovieBoxApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            // On newer Android versions getRunningTasks returns only the caller's own tasks, so
            // only this app's stack is searched.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

            for (ActivityManager.RunningTaskInfo task : tasks) {
                // Matches the canonical class name against each task's base activity, ignoring
                // case; an activity higher up a task is not seen. Any exception counts as not
                // found.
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
            // Above KITKAT_WATCH the method looks for a foreground process named exactly after the
            // package, so a process such as "package:remote" does not match. On older versions it
            // compares the top activity of the most recent task.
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
        int value = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1);
        // -1 is the fallback when the setting is missing; any value other than -1 or 0 counts as
        // enabled.
        return value != -1 && value != 0;
    }

    public static void setAutoOrientationEnabled(Context context, boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6 on, writing needs the user-granted WRITE_SETTINGS ability; without it
            // the call does nothing and reports nothing.
            if (Settings.System.canWrite(context)) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
            }
        }
        else {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
        }
    }

    public static int getDialogWidth(Context context) {
        int screenWidth = getScreenWidth(context);
        int ratio = context.getResources().getInteger(R.integer.dialog_size_ratio_from_screen);
        // The resource is a percentage. Multiplying before dividing keeps integer precision: a
        // width of 1080 at ratio 90 gives 972.
        return screenWidth * ratio / 100;
    }

    /**
     * Splits the seconds into days, hours, minutes and seconds. 93784 gives 1 day, 2 hours, 3
     * minutes and 4 seconds, with singular labels for 1 and formatted labels otherwise. Zero parts
     * are skipped, the tokens are joined with no separator, and zero or negative input returns "".
     */
    public static String formatDuration(int addtionalTime, boolean showOverlap) {
        if (addtionalTime <= 0) {
            return "";
        }

        String freeTimeExtendMessage = "";
        ArrayList<String> tokens = new ArrayList<>();
        int days = addtionalTime / (60 * 60 * 24);
        int hours = (addtionalTime % (60 * 60 * 24)) / 3600;
        int minutes = (addtionalTime % 3600) / 60;
        int seconds = addtionalTime % 60;
        if (days > 0) {
            if (days == 1) {
                tokens.add(MovieBoxApplication.getInstance().getString(R.string.label_one_day));
            }
            else {
                tokens.add(String.format(MovieBoxApplication.getInstance().getString(R.string.label_some_days), days));
            }
        }
        if (hours > 0) {
            if (hours == 1) {
                tokens.add(MovieBoxApplication.getInstance().getString(R.string.label_one_hour));
            }
            else {
                tokens.add(String.format(MovieBoxApplication.getInstance().getString(R.string.label_some_hours), hours));
            }
        }
        if (minutes > 0) {
            if (minutes == 1) {
                tokens.add(MovieBoxApplication.getInstance().getString(R.string.label_one_minute));
            }
            else {
                tokens.add(String.format(MovieBoxApplication.getInstance().getString(R.string.label_some_minutes), minutes));
            }
        }
        if (seconds > 0) {
            if (seconds == 1) {
                tokens.add(MovieBoxApplication.getInstance().getString(R.string.label_one_second));
            }
            else {
                tokens.add(String.format(MovieBoxApplication.getInstance().getString(R.string.label_some_seconds), seconds));
            }
        }
        for (int i = 0; i < tokens.size(); i++) {
            freeTimeExtendMessage += tokens.get(i);
        }
        if (showOverlap) {
            // Wraps the joined text in the extend label when showOverlap is set.
            freeTimeExtendMessage = String.format(MovieBoxApplication.getInstance().getString(R.string.label_day_extend), freeTimeExtendMessage);
        }
        return freeTimeExtendMessage;
    }

    public static String getUserAgentName(Context context, int userAgentNum) {
        String userAgentName = context.getString(R.string.label_setting_user_agent_default);
        // Numbers outside 0 to 4 keep the default label set above.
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

    public static void openExternalUrl(Context context, String webUrl) {
        if (webUrl.endsWith("target=_external")) {
            String targetUrl = webUrl.substring(0, webUrl.indexOf("target=_external") - 1);
            Intent startI = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            try {
                context.startActivity(startI);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
