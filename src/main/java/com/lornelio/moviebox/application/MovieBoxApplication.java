package com.lornelio.moviebox.application;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lornelio.moviebox.MediaPickerActivity;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.activity.MainActivity;
import com.lornelio.moviebox.data.ContentItemData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ads.AdInitializer;
import app.ads.AdManager;
import app.ads.AdmobAdsManager;
import app.database.PlaylistStore;
import app.media.AppUtils;
import app.media.PrefsHelper;
import app.theme.ThemeColors;
import callback.MediaImportCallback;
import cz.msebera.android.httpclient.Header;

/**
 * The app's process-wide state: what the server sent (client id, settings, per-site patterns,
 * user agents, scripts and content types), the screens and content in use, and the ad managers.
 * The purchase flags, the bookmark revision and the server's site tables are kept in the
 * "MovieBox" preferences; the rest lasts while the process runs.
 */
public class MovieBoxApplication extends Application {
    private static MovieBoxApplication instance;

    public static boolean skipResume;

    public AdManager updateManager;
    public AdmobAdsManager consentManager;
    public AdmobAdsManager bannerManager;
    public AdmobAdsManager bannerAdManager;
    public AdManager adGuard;
    public boolean consentPending;
    public boolean consentRequired;
    public boolean debugMode;
    public boolean firstLaunch;
    public boolean initializing;
    public boolean rateLimited;

    private final Map<String, Object> configMap = new HashMap<>();
    private final Map<String, String> patternMap = new HashMap<>();
    private final Map<String, String> agentStrings = new HashMap<>();
    private final Map<String, String> javaScripts = new HashMap<>();
    private final Map<String, String> contentTypes = new HashMap<>();
    private final Map<String, String> extractSites = new HashMap<>();

    private String clientId = "";
    private String pageUrl = "";
    private String pendingUrl = "";
    private String refererUrl = "";
    private String userAgent = "";
    private String defaultExtractor = "";
    private String playlistSource = "";
    private boolean autoRefresh;
    private boolean webViewEnabled;
    private boolean inAppBrowsing;
    private boolean adPageHidden;
    private boolean playbackPaused;
    private int playingPosition = -1;
    private int pendingPosition = -1;
    private BaseActivity currentActivity;
    private MainActivity mainActivity;
    private ContentItemData currentContent;
    private ArrayList<ContentItemData> contentItems = new ArrayList<>();

    public static MovieBoxApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PlaylistStore.getInstance(this).openDatabase();
        // The app lock asks for the passcode whenever the app comes to the foreground.
        registerActivityLifecycleCallbacks(AdInitializer.getInstance().getPasscodeLock());
        String language = PrefsHelper.getStringPref(this, "MovieBox", "language", "");
        if (!TextUtils.isEmpty(language)) {
            ThemeColors.applyLanguage(this, language);
        }
        consentManager = new AdmobAdsManager(this);
        updateManager = new AdManager(this);
        // The banners come from the same manager; the interstitial one guards the open ad.
        bannerManager = bannerAdManager = consentManager;
        adGuard = updateManager;
        // The ad SDKs start with the app; SplashActivity's call to onStart then starts the first loads.
        consentManager.initSdk();
        updateManager.initialize2();
    }

    /**
     * Ends the ad managers' loads and views when the app is left; they load again when used.
     */
    public void releaseManagers() {
        if (consentManager != null) {
            consentManager.onDestroy();
        }
        if (updateManager != null) {
            updateManager.destroy();
        }
    }

    // The id the server gave this install (NEW_USER); empty until it answers.
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    // The user token of the NEW_USER reply.
    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public boolean isWebViewEnabled() {
        return webViewEnabled;
    }

    public void setWebViewEnabled(boolean webViewEnabled) {
        this.webViewEnabled = webViewEnabled;
    }

    // A page a push message asks to show once the app has registered.
    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    // A link another app opened this one with, for the browser to load.
    public String getPendingUrl() {
        return pendingUrl;
    }

    public void setPendingUrl(String pendingUrl) {
        this.pendingUrl = pendingUrl;
    }

    public String getRefererUrl() {
        return refererUrl;
    }

    public void setRefererUrl(String refererUrl) {
        this.refererUrl = refererUrl;
    }

    public boolean isInAppBrowsing() {
        return inAppBrowsing;
    }

    public void setInAppBrowsing(boolean inAppBrowsing) {
        this.inAppBrowsing = inAppBrowsing;
    }

    /**
     * The ad page was closed with "don't show again"; its bonus is offered no more.
     */
    public boolean isAppBonusDisabled() {
        return adPageHidden;
    }

    public void setAdPageHidden(boolean adPageHidden) {
        this.adPageHidden = adPageHidden;
    }

    public boolean isLicensePurchased() {
        return PrefsHelper.getBooleanPref(this, "MovieBox", "license_purchased", false);
    }

    public void setLicensePurchased(boolean purchased) {
        PrefsHelper.setBooleanPref(this, "MovieBox", "license_purchased", purchased);
    }

    public boolean isAdOffPurchased() {
        return PrefsHelper.getBooleanPref(this, "MovieBox", "ad_off_purchased", false);
    }

    public void setAdOffPurchased(boolean purchased) {
        PrefsHelper.setBooleanPref(this, "MovieBox", "ad_off_purchased", purchased);
    }

    /**
     * The free time the server granted ("validUseTime", counted down in seconds) is used up.
     */
    public boolean isTrialExpired() {
        return PrefsHelper.getIntPref(this, "MovieBox", "validUseTime", 0) <= 0;
    }

    public int getBookmarkRevision() {
        return PrefsHelper.getIntPref(this, "MovieBox", "bookmark_revision", 0);
    }

    public void setBookmarkRevision(int revision) {
        PrefsHelper.setIntPref(this, "MovieBox", "bookmark_revision", revision);
    }

    public void incrementBookmarkRevision() {
        setBookmarkRevision(getBookmarkRevision() + 1);
    }

    /**
     * The settings of the server's NEW_USER reply; the caller fills the map.
     */
    public Map<String, Object> getConfigMap() {
        return configMap;
    }

    public int getConfigInt(String key, int defValue) {
        Object value = configMap.get(key);
        try {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void setConfigIntValue(String key, int value) {
        configMap.put(key, value);
    }

    public String getConfigString(String key, String defValue) {
        Object value = configMap.get(key);
        return value == null ? defValue : value.toString();
    }

    public JSONArray getConfigJsonArray(String key, JSONArray defValue) {
        try {
            return new JSONArray(getConfigString(key, ""));
        } catch (JSONException e) {
            return defValue;
        }
    }

    /**
     * Tab-separated patterns of sites whose videos may not be downloaded (GET_PROHIBIT_DOMAIN).
     */
    public String getDefaultExtractor() {
        return defaultExtractor;
    }

    public void setDefaultExtractor(String defaultExtractor) {
        this.defaultExtractor = defaultExtractor;
    }

    /**
     * The same patterns as a JSON array, or "" when there are none.
     */
    public String getFilteredUrls() {
        if (TextUtils.isEmpty(defaultExtractor)) {
            return "";
        }
        return new JSONArray(Arrays.asList(defaultExtractor.split("\t"))).toString();
    }

    /**
     * The GET_PATTERN reply: a JSON object of host to that site's pattern overrides.
     */
    public void updatePatternInfo(String patternInfo) {
        PrefsHelper.setStringPref(this, "MovieBox", "pattern_info", patternInfo);
        readHostMap(patternInfo, patternMap);
    }

    public void initPatternMap() {
        readHostMap(PrefsHelper.getStringPref(this, "MovieBox", "pattern_info", ""), patternMap);
    }

    /**
     * The overrides for a host as JSON text, or "" when the server sent none.
     */
    public String findPatternValue(String host) {
        return findForHost(patternMap, host);
    }

    // Each table below comes from the setting of the same name: a JSON object of host to value.
    public void updateAgentStringList() {
        updateHostMap("agent_string", agentStrings);
    }

    public void initAgentSettings() {
        initHostMap("agent_string", agentStrings);
    }

    public String findUserAgentAgentForHost(String host) {
        return findForHost(agentStrings, host);
    }

    public void updateJavaScriptList() {
        updateHostMap("javascript", javaScripts);
    }

    public void initJavaScriptMap() {
        initHostMap("javascript", javaScripts);
    }

    public String getJavaScriptForUrl(String url) {
        return findForHost(javaScripts, url);
    }

    public void updateContentTypeList() {
        updateHostMap("content_types", contentTypes);
    }

    public void initContentTypes() {
        initHostMap("content_types", contentTypes);
    }

    /**
     * The content types (comma-separated in the table) a site's downloads may have; empty when
     * the site has none listed.
     */
    public String[] getContentTypes(String url) {
        String types = findForHost(contentTypes, url);
        return TextUtils.isEmpty(types) ? new String[0] : types.split(",");
    }

    public void updateSupportExtract() {
        updateHostMap("extract_sites", extractSites);
    }

    public void initExtractorMap() {
        initHostMap("extract_sites", extractSites);
    }

    /**
     * The name of the site whose videos the app extracts itself, or "".
     */
    public String getSupportExtractSite(String url) {
        return findForHost(extractSites, url);
    }

    public boolean isRefererHeaderEnabled(String url) {
        Map<String, String> sites = new HashMap<>();
        readHostMap(getConfigString("referer_sites", ""), sites);
        return !TextUtils.isEmpty(findForHost(sites, url));
    }

    public boolean isDownloadAdEnabled() {
        return getConfigInt("download_ad_on_off", 0) == 1;
    }

    private void updateHostMap(String key, Map<String, String> map) {
        String table = getConfigString(key, "");
        PrefsHelper.setStringPref(this, "MovieBox", key, table);
        readHostMap(table, map);
    }

    private void initHostMap(String key, Map<String, String> map) {
        readHostMap(PrefsHelper.getStringPref(this, "MovieBox", key, ""), map);
    }

    private static void readHostMap(String table, Map<String, String> map) {
        map.clear();
        try {
            JSONObject json = new JSONObject(table);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String host = keys.next();
                map.put(host, json.get(host).toString());
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Looks a URL or a bare host up by its host: "m.site.com" finds an entry for "site.com".
     */
    private static String findForHost(Map<String, String> map, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = url.contains("://") ? Uri.parse(url).getHost() : url;
        if (host == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (host.equals(entry.getKey()) || host.endsWith("." + entry.getKey())) {
                return entry.getValue();
            }
        }
        return "";
    }

    public boolean hasCookieHeader(List<? extends Header> headers) {
        if (headers != null) {
            for (Header header : headers) {
                if ("Cookie".equalsIgnoreCase(header.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The user agent of a request to the app's server, naming the action.
     */
    public String buildRequestHeader(String action) {
        return "MovieBox/" + getVersionName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") " + action;
    }

    public String getPlatform() {
        return "android";
    }

    public String getUserAgentString() {
        return Build.MODEL;
    }

    public String getLocaleTag() {
        return Locale.getDefault().toLanguageTag();
    }

    public String getAndroidId() {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    // The advertising id, once BrowserFragment has read it.
    public String getUserAid() {
        return PrefsHelper.getStringPref(this, "MovieBox", "user_aid", "");
    }

    /**
     * The device's accounts the app may see, as a JSON array of {name, type}.
     */
    public String getAccountsJson() {
        JSONArray accounts = new JSONArray();
        try {
            for (Account account : AccountManager.get(this).getAccounts()) {
                accounts.put(new JSONObject().put("name", account.name).put("type", account.type));
            }
        } catch (JSONException | SecurityException ignored) {
        }
        return accounts.toString();
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public String getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(BaseActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    // The item playing, or null.
    public ContentItemData getCurrentContent() {
        return currentContent;
    }

    public void setCurrentContent(ContentItemData currentContent) {
        this.currentContent = currentContent;
    }

    public void setContentItems(ArrayList<ContentItemData> contentItems) {
        this.contentItems = contentItems;
    }

    /**
     * Where the player's queue came from: "FromContent", "FromPlayList####title####index" or "".
     */
    public String getPlaylistSource() {
        return playlistSource;
    }

    public void setPlaylistSource(String playlistSource) {
        this.playlistSource = playlistSource;
    }

    // 0 while the player plays, 1 while it is paused, -1 without a player.
    public int getPlayingPosition() {
        return playingPosition;
    }

    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
    }

    // 0 while the player screen is in front, 1 while it plays in the background, -1 otherwise.
    public void setPendingPosition(int pendingPosition) {
        this.pendingPosition = pendingPosition;
    }

    public boolean isPlayerShowing() {
        return pendingPosition == 0;
    }

    public void setPlaybackPaused(boolean playbackPaused) {
        this.playbackPaused = playbackPaused;
    }

    /**
     * Adds the media of the chosen folder that the library lacks, in the background, and has the
     * content list refreshed when done.
     */
    public void traverseDirectory(Uri folderUri) {
        MediaPickerActivity.MediaScanTask task = new MediaPickerActivity.MediaScanTask();
        task.setContext(this);
        task.setFolderUri(folderUri);
        task.setListener(new MediaImportCallback() {
            @Override
            public void onImportStarted() {
            }

            @Override
            public void setTotalCount(int count) {
            }

            @Override
            public void setCurrentFileName(String fileName) {
            }

            @Override
            public void incrementProgress() {
            }

            @Override
            public void onImportFinished(boolean success) {
                sendBroadcast(new Intent("com.lornelio.moviebox.refresh.content.list").setPackage(getPackageName()));
            }
        });
        AppUtils.executeTask(task, false);
    }

    // Usage events are only logged: the app has no analytics service here.
    public void logEvent(String name) {
        Log.d("MovieBoxEvent", name);
    }

    public void sendAdEvent(String name, Bundle params) {
        Log.d("MovieBoxEvent", name + " " + params);
    }

    public void sendDownloadUrlEvent(String name, String label) {
        Log.d("MovieBoxEvent", name + " " + label);
    }

    public void sendFailUrlEvent(String name, String url) {
        Log.d("MovieBoxEvent", name + " " + url);
    }
}
