/*
 * Chooses a video extractor for a page URL by testing whether the URL's host contains one of a
 * fixed set of host fragments, then builds that extractor by reflection with the URL. extract is
 * the entry point: it records currentUrl, asks findExtractor for an instance, and either reports
 * failure to the listener at once or attaches a listener that routes results through
 * deliverResults. The single shared instance holds the fragment-to-class map, currentUrl and a
 * cancelled flag; findExtractor clears the flag each time it builds an extractor, and extract and
 * deliverResults read it.
 */
package app.media2;

import extraction.VideoExtractListener;

import android.text.TextUtils;

import app.browser2.MediaUtils;

import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractor;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorAnimeVideo;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorAnitube;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorBiliBili;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorDailyMotion;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorFc2;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorHtml;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorIqiyi;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorKakao;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorNaver;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorNicoNico;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorPlex;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorTikTok;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorTwitter;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorUtube;
import com.lornelio.moviebox.videourlextractor.extractors.ClaVideoExtractorYouku;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** 解析工作由VideoExTractor来负责
 *
 * */
public class VideoExtractorRegistry {
    private static VideoExtractorRegistry instance;
    /**
     * Keys are fragments matched with String.contains, not exact host names, and several keys can
     * map to the same extractor class.
     */
    private Map<String, Class<?>> extractorsByHost;
    /**
     * Set by extract, even when no extractor is found, and by setCurrentUrl.
     */
    private String currentUrl;

    private boolean cancelled = false;

    public static VideoExtractorRegistry getInstance() {
        if (instance == null) {
            instance = new VideoExtractorRegistry();
        }
        return instance;
    }


    private VideoExtractorRegistry() {
        registerExtractors();
    }

    public String getCurrentUrl() {

        return currentUrl;
    }

    /**
     * Every registered class needs a public constructor taking one String, because findExtractor
     * looks it up with getConstructor(String.class).
     */
    private void registerExtractors() {
        extractorsByHost = new HashMap<>();
        // 根据 host 注册不同的 extractor
        extractorsByHost.put("dailymotion", ClaVideoExtractorDailyMotion.class);
        extractorsByHost.put("youtube", ClaVideoExtractorUtube.class);
        extractorsByHost.put("youtu.be", ClaVideoExtractorUtube.class);
        extractorsByHost.put("bilibili", ClaVideoExtractorBiliBili.class);
        extractorsByHost.put("nicovideo", ClaVideoExtractorNicoNico.class);
        extractorsByHost.put("x.com", ClaVideoExtractorTwitter.class);
        extractorsByHost.put("tv.kakao", ClaVideoExtractorKakao.class);
        extractorsByHost.put("fc2.com", ClaVideoExtractorFc2.class);
        extractorsByHost.put("xiaojiadianvideo.asia", ClaVideoExtractorFc2.class);

        extractorsByHost.put("animevideo", ClaVideoExtractorAnimeVideo.class);
        extractorsByHost.put("anitube.biz", ClaVideoExtractorAnitube.class);
        extractorsByHost.put("tiktok.com", ClaVideoExtractorTikTok.class);
        extractorsByHost.put("tv.naver.com", ClaVideoExtractorNaver.class);
        extractorsByHost.put("plex.tv", ClaVideoExtractorPlex.class);

        extractorsByHost.put("pornhub.com", ClaVideoExtractorHtml.class);
        extractorsByHost.put("xvideos.com", ClaVideoExtractorHtml.class);

        extractorsByHost.put("iqiyi.com", ClaVideoExtractorIqiyi.class);
        extractorsByHost.put("youku.com", ClaVideoExtractorYouku.class);
    }


    /**
     * When cancelled or when results are null, the results are passed through with the cancelled
     * flag and the listener stays attached. Otherwise each info is stamped with the page URL this
     * extraction started for, and the listener is detached after delivery.
     */
    private void deliverResults(VideoExtractListener listener, ClaVideoExtractor extractor, String pageUrl, ArrayList<ClaVideoInfo> results) {
        if (cancelled || results == null) {
            listener.onResult(results, cancelled);
        } else {
            for (ClaVideoInfo info : results) {
                // pageUrl is the URL captured when extract was called, not currentUrl, so a later
                // setCurrentUrl does not change what is stamped here.
                info.setUserAgent(pageUrl);
            }
            listener.onResult(results, false);
            extractor.setListener(null);
        }
    }
    /**
     * Returns null when host parsing throws, when the host is empty, when no key is a substring of
     * the host, or when reflective construction fails.
     */
    private ClaVideoExtractor findExtractor(String url) {
        String host;
        try {
            host = MediaUtils.getHost2(url);
        } catch (Exception e) {
            return null;
        }
        if (TextUtils.isEmpty(host)) {
            return null;
        }

        try {
            Class<?> clazz = null;
            if (extractorsByHost != null && !extractorsByHost.isEmpty()) {
                // HashMap iteration order is not defined, so if a host contains more than one key,
                // which class is chosen is not fixed. For example, a host "sub.<key>" matches
                // "<key>", as does any longer host containing it.
                for (String site : extractorsByHost.keySet()) {
                    if (host.contains(site)) {
                        clazz = extractorsByHost.get(site);
                        break;

                    }
                }
            }
            if (clazz != null) {
                Constructor<?> constructor = clazz.getConstructor(String.class);
                ClaVideoExtractor extractor = (ClaVideoExtractor) constructor.newInstance(url);
                // The flag is cleared here so that a fresh extraction is not reported as cancelled
                // because of an earlier one.
                this.cancelled = false;
                return extractor;
            }

            return null;

        } catch (Exception e) {
            return null;
        }

    }
    /**
     * A null listener returns null at once, without updating currentUrl.
     */
    public ClaVideoExtractor extract(String url, VideoExtractListener listener) {
        if (listener == null) {
            return null;
        }

        currentUrl = url;
        ClaVideoExtractor extractor = findExtractor(url);
        if (extractor == null || cancelled) {

            // Failure is reported synchronously, on the calling thread, as a null result with the
            // cancelled flag set.
            listener.onResult(null, true);
            return null;
        } else {
            try {
                // Any exception from setListener is swallowed; the extractor is still returned,
                // but then has no listener attached.
                extractor.setListener(results -> deliverResults(listener, extractor, url, results));
            } catch (Exception e) {

            }

        }
        // Only builds and wires the extractor; nothing here starts extraction.
        return extractor;
    }

    public void setCurrentUrl(String url) {
        currentUrl = url;
    }
}
