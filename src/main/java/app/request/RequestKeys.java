/*
 * Holds only string constants, each a JSON key inside a host's pattern object, which is the text
 * MovieBoxApplication.findPatternValue returns for a URL's host. org.json matches keys exactly and
 * case-sensitively, so editing a string means the server's entry under the old key is no longer
 * found.
 */
package app.request;

/**
 * Keys of a site's extractor patterns, as the extractors store their defaults under them and the
 * server's pattern update (MovieBoxApplication.findPatternValue) overrides them. ENABLED_KEY holds
 * "YES" when the site's own extractor may run.
 */
public class RequestKeys {
    /**
     * YoutubeDlFetcher.shouldExtractFirst reads this key with optString from the host's override
     * object, so a missing key, or any value other than exactly "YES", lets yt-dlp run first.
     */
    public static final String ENABLED_KEY = "enabled";
    public static final String API_DATA = "api_data";
    public static final String API_URL = "api_url";
    public static final String DATA_PATTERN = "data_pattern";
    /**
     * The KEY_ values keep their "key_" prefix, so this reads "key_api_url", a different JSON key
     * from the "api_url" that API_URL names.
     */
    public static final String KEY_API_URL = "key_api_url";
    public static final String KEY_CLIENT_ID = "key_client_id";
    public static final String KEY_CLIENT_SECRET = "key_client_secret";
    public static final String KEY_METADATA_URL = "key_metadata_url";
    public static final String KEY_PLAYLIST_URL = "key_playlist_url";
    public static final String KEY_TOKEN_URL = "key_token_url";
    public static final String KEY_URL_PATTERN = "key_url_pattern";
    public static final String PATTERN = "pattern";
    public static final String PLAY_URL = "play_url";
    public static final String TITLE = "title";
    public static final String URL_REGEX = "url_regex";
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_URL_PATTERN = "video_url_pattern";
    public static final String VIDEO_VARIANT = "video_variant";
    public static final String WATCH_URL = "watch_url";
    /**
     * From here on each value is the constant's own name, case included, while the upper-case
     * constants above map to lower-case strings.
     */
    public static final String apiClients = "apiClients";
    public static final String apiFirstEnabled = "apiFirstEnabled";
    public static final String authedApiClients = "authedApiClients";
    public static final String defaultClient = "defaultClient";
    public static final String functionNamePattern = "functionNamePattern";
    public static final String initialDataEndPattern = "initialDataEndPattern";
    public static final String initialDataPattern = "initialDataPattern";
    public static final String initialPlayerResponsePattern = "initialPlayerResponsePattern";
    public static final String nextUrlPattern = "nextUrlPattern";
    public static final String playerFunctionPattern = "playerFunctionPattern";
    public static final String qualityPattern = "qualityPattern";
    public static final String signaturePattern = "signaturePattern";
    public static final String unthrottleEnabled = "unthrottleEnabled";
    public static final String useDashAudio = "useDashAudio";
}
