package app.api;

import android.text.TextUtils;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.application.MovieBoxApplication;

/**
 * Where the app's server is, and the request codes of the runtime permission requests.
 */
public class ApiUrls {
    public static final int REQUEST_STORAGE_PERMISSION = 101;
    public static final int REQUEST_NOTIFICATION_PERMISSION = 102;

    /**
     * The server's address without a trailing slash: the system property moviebox.server.url when
     * it is set, else the server_url string.
     */
    public static String getBaseUrl() {
        String url = System.getProperty("moviebox.server.url");
        if (TextUtils.isEmpty(url)) {
            url = MovieBoxApplication.getInstance().getString(R.string.server_url);
        }
        return url;
    }

    /**
     * Every action of ServerApi is posted here.
     */
    public static String getApiUrl() {
        return getBaseUrl() + "/api";
    }
}
