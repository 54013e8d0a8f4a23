/*
 * Starts ad loads ahead of display and keeps the finished loads for later requests. Work is
 * triggered by show-time hooks, by preloadIfNeeded, and by a one-time batch preload from the app's
 * PAGMPreloadRequestInfo list. The batch list is flattened into unique single-slot requests and
 * run by ParallelPreloader in timed batches. Plain preloads go through preloadAd, which stores
 * each loader's CachedAd per slot in preloadCache for pollCachedRequest to hand out. Global-cache
 * preloads instead give the finished loader to GlobalCacheManager and may chain a second attempt.
 * A per-slot flag in preloadingStates keeps a slot from loading twice at once.
 */
package com.bytedance.sdk.openadsdk.mediation.preload;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.sdk.component.thread.NamedRunnable;
import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.api.PAGMPreloadRequestInfo;
import com.bytedance.sdk.openadsdk.api.PAGRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;
import com.bytedance.sdk.openadsdk.mediation.common.AdError;
import com.bytedance.sdk.openadsdk.mediation.core.load.task.AdLoader;
import com.bytedance.sdk.openadsdk.mediation.core.load.task.CachedAd;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdInstance;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdSlotConfig;
import com.bytedance.sdk.openadsdk.mediation.core.thread.UiThreadPoster;
import com.bytedance.sdk.openadsdk.mediation.core.type.AdTypeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PreloadManager {
    private static volatile PreloadManager instance;
    /**
     * Slot id to CachedAd list, oldest first. cacheRequest and pollCachedRequest lock on this map,
     * while preloadAd reads it only to decide whether a preload is needed.
     */
    private final Map<String, ArrayList<CachedAd>> preloadCache = new HashMap<>();
    /**
     * Set to true while a load for the slot is in flight and back to false in both load callbacks.
     * It is a ConcurrentHashMap because those callbacks update it.
     */
    private final Map<String, Boolean> preloadingStates = new ConcurrentHashMap<>();
    /**
     * Caps how many unique single-slot requests filterUniqueRequests produces; the default is 20
     * and setMaxPreloadCount changes it.
     */
    private int maxPreloadCount = 20;
    /**
     * Set to true by the first batch preload with a non-empty list and never set back, so later
     * preload calls are ignored.
     */
    private boolean preloadStarted;
    /**
     * Stores the raw parallelCount as passed, before clamping; a 0 stays 0 here even though the
     * batch runs with 2.
     */
    private int firstPreloadNum;
    /**
     * Stores the raw delaySeconds as passed, before clamping to 1..10.
     */
    private int secondPreloadNum;
    /**
     * Holds every slot id from the batch list, including duplicates and empty strings, gathered
     * before deduplication.
     */
    private List<String> slotIds;

    public int getSecondPreloadNum() {
        return this.secondPreloadNum;
    }

    public int getFirstPreloadNum() {
        return this.firstPreloadNum;
    }

    public void preloadOnShowListen(AdInstance adInstance) {
        AdRequestInfo requestInfo = adInstance.getRequestInfo();
        // Returns early for source type 2, and for any ad type other than 8, 7 or 3, which
        // toSlotRequest maps from interstitial, rewarded and app-open requests.
        if (requestInfo.getSourceType() == 2 || (requestInfo.getAdType() != 8 && requestInfo.getAdType() != 7 && requestInfo.getAdType() != 3)) {
            Logger.log("PAGMediationSDK", requestInfo.getSlotId(), " start pre request in show listen");
            return;
        }
        AdSlotConfig slotConfig = requestInfo.getSlotConfig();
        // Global caching takes priority: it starts the cache chain at attempt 1 and returns
        // without consulting the preload timing.
        if (slotConfig.isGlobalCacheEnabled()) {
            UiThreadPoster.execute(new NamedRunnable("pagm_preload") {
                @Override
                public void run() {
                    startGlobalCachePreload(requestInfo, 1);
                }
            });
            return;
        }
        // Otherwise a plain preload, with load type 2, runs only when the slot's preload timing is
        // 2.
        if (slotConfig.getPreloadTiming() != 2) {
            return;
        }
        UiThreadPoster.execute(new NamedRunnable("pagm_preload") {
            @Override
            public void run() {
                preloadAd(2, null, requestInfo);
            }
        });
    }

    public static PreloadManager getInstance() {
        if (instance == null) {
            synchronized (PreloadManager.class) {
                if (instance == null) {
                    instance = new PreloadManager();
                }
            }
        }
        return instance;
    }

    public void cacheRequest(AdLoader adLoader) {
        String slotId = adLoader.getSlotId();
        if (TextUtils.isEmpty(slotId)) {
            return;
        }
        synchronized (this.preloadCache) {
            ArrayList<CachedAd> list = this.preloadCache.get(slotId);
            if (list == null) {
                list = new ArrayList<>();
                this.preloadCache.put(slotId, list);
            }
            CachedAd cachedAd = adLoader.getCachedAd();
            // Keeps the same CachedAd from being queued twice for a slot when a loader reports
            // success more than once.
            if (!list.contains(cachedAd)) {
                list.add(cachedAd);
            }
        }
    }

    public List<String> getSlotIds() {
        return this.slotIds;
    }

    public CachedAd pollCachedRequest(String slotId) {
        if (TextUtils.isEmpty(slotId)) {
            return null;
        }
        synchronized (this.preloadCache) {
            List list = this.preloadCache.get(slotId);
            if (list == null || list.isEmpty()) {
                return null;
            } else {
                // 先移除已失效的缓存，再取出最早的一条
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    CachedAd next = (CachedAd) iterator.next();
                    // Invalid entries are dropped before taking one, so a stale head is never
                    // returned. For example, [stale A, B, C] becomes [B, C], B is returned and [C]
                    // remains.
                    if (!next.isValid()) {
                        iterator.remove();
                    }
                }
                if (!list.isEmpty()) {
                    return (CachedAd) list.remove(0);
                }
            }
        }
        return null;
    }

    public void preloadOnShowApi(AdInstance adInstance) {
        AdRequestInfo requestInfo = adInstance.getRequestInfo();
        // Narrower than preloadOnShowListen: app-open type 3 is excluded here.
        if (requestInfo.getSourceType() == 2
                || (requestInfo.getAdType() != 8 && requestInfo.getAdType() != 7)) {
            Logger.log("PAGMediationSDK", requestInfo.getSlotId(), " start pre request in show api");
            return;
        }
        // Fires only for preload timing 3 and loads with load type 6.
        if (requestInfo.getSlotConfig().getPreloadTiming() != 3) {
            return;
        }
        UiThreadPoster.execute(new NamedRunnable("pagm_preload") {
            @Override
            public void run() {
                preloadAd(6, null, requestInfo);
            }
        });
    }

    public void preloadIfNeeded(AdRequestInfo requestInfo) {
        AdSlotConfig slotConfig = requestInfo.getSlotConfig();
        if (!slotConfig.isGlobalCacheEnabled()) {
            return;
        }
        UiThreadPoster.execute(new NamedRunnable("pagm_preload") {
            @Override
            public void run() {
                startGlobalCachePreload(requestInfo, 1);
            }
        });
    }

    private void startGlobalCachePreload(AdRequestInfo requestInfo, int preLoadNum) {
        Logger.log("PAGMediationSDK", requestInfo.getSlotId(), "startPreloadByGlobalCache preLoadNum: ", preLoadNum);
        // Attempts above 2 stop the chain, so one chain makes at most two loads. A slot whose
        // global cache reports no need also stops here.
        if (preLoadNum > 2 || !GlobalCacheManager.getInstance().hasCache(requestInfo)) {
            Logger.log("PAGMediationSDK", requestInfo.getSlotId(), "don't need preload");
            return;
        }
        String slotId = requestInfo.getSlotId();
        Boolean started = this.preloadingStates.get(slotId);
        // A load already in flight for the slot ends this call; the running load's callback
        // continues the chain itself.
        if (started != null && started) {
            Logger.log("PAGMediationSDK", slotId, " has started global cache preload, return");
            return;
        }
        this.preloadingStates.put(slotId, true);

        // The follow-up calls reuse the copy with load type 7, so every attempt in the chain loads
        // as type 7.
        AdRequestInfo next = requestInfo.copyWithLoadType(7);
        final AdLoader adLoader = new AdLoader(AdTypeMapper.map(requestInfo.getAdType()), next);
        adLoader.load(new AdLoader.AdLoadCallback() {
            @Override
            public void onError(@NonNull AdError adError) {
                PreloadManager.this.preloadingStates.put(slotId, false);
                Logger.log("PAGMediationSDK", slotId, "global cache preload error");
                // On error the flag is cleared and the next attempt is tried. Attempt 1 fails into
                // attempt 2, and attempt 2 fails into 3, which the guard at the top rejects.
                startGlobalCachePreload(next, preLoadNum + 1);
            }

            @Override
            public void onSuccess() {
                // The cache decides whether another preload is wanted; the flag is cleared only
                // after that answer, and false ends the chain.
                boolean preloadIntoCache = GlobalCacheManager.getInstance().preloadIntoCache(next, adLoader);
                Logger.log("PAGMediationSDK", slotId, "global cache preload success , need continue preload: ", preloadIntoCache);
                PreloadManager.this.preloadingStates.put(slotId, false);
                if (!preloadIntoCache) {
                    return;
                }
                startGlobalCachePreload(next, preLoadNum + 1);
            }
        });
    }

    public void preload(final Context context, final List<PAGMPreloadRequestInfo> list, final int parallelCount, final int delaySeconds) {
        UiThreadPoster.execute(new NamedRunnable("pagm_preload") {
            @Override
            public void run() {
                // A null or empty list leaves preloadStarted false, so a later call with a real
                // list can still start the batch.
                if (!preloadStarted) {
                    if (list != null && !list.isEmpty()) {
                        preloadStarted = true;
                        firstPreloadNum = parallelCount;
                        secondPreloadNum = delaySeconds;
                        int delay = 2;
                        slotIds = new ArrayList<>();
                        for (PAGMPreloadRequestInfo adslod : list) {
                            if (adslod != null && adslod.getSlotIds() != null) {
                                slotIds.addAll(adslod.getSlotIds());
                            }
                        }
                        // 并发数须在 1..20、间隔秒数须在 1..10 之内，否则取 2
                        int count = parallelCount;
                        // Out-of-range values fall back to 2. A parallelCount of 0 or 25 gives 2
                        // and 5 gives 5; likewise a delaySeconds of 15 gives 2 and 3 gives 3.
                        int parallel = (count <= 0 || count > 20) ? 2 : count;
                        int seconds = delaySeconds;
                        if (seconds > 0 && seconds <= 10) {
                            delay = seconds;
                        }
                        List uniqueRequests = filterUniqueRequests(list);
                        if (!uniqueRequests.isEmpty()) {
                            // The preloader runs with the clamped values and takes ownership of
                            // the filtered list, which it drains.
                            new ParallelPreloader(context, uniqueRequests, parallel, delay).preloadBatch();
                        }
                    }
                }
            }
        });
    }

    /**
     * Turns each first-seen, non-empty slot id into its own request carrying the same PAGRequest
     * as its source entry, stopping at maxPreloadCount. For example, [(r1,[a,b]), (r2,[b,c])]
     * gives (r1,a), (r1,b), (r2,c).
     */
    private List<PAGMPreloadRequestInfo> filterUniqueRequests(List<PAGMPreloadRequestInfo> list) {
        ArrayList result = new ArrayList();
        int max = maxPreloadCount;
        HashSet seenSlotIds = new HashSet();
        for (PAGMPreloadRequestInfo next : list) {
            if (result.size() >= max) {
                break;
            }
            if (next != null && next.getSlotIds() != null) {
                for (String slotId : next.getSlotIds()) {
                    // The inner loop checks the cap too, so one entry with many slot ids cannot go
                    // past it.
                    if (result.size() >= max) {
                        break;
                    }
                    if (!TextUtils.isEmpty(slotId) && !seenSlotIds.contains(slotId)) {
                        seenSlotIds.add(slotId);
                        ArrayList singleSlot = new ArrayList(1);
                        singleSlot.add(slotId);
                        result.add(new PAGMPreloadRequestInfo(next.getPagRequest(), singleSlot));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Affects only later filtering; a value of 0 or below makes filterUniqueRequests return an
     * empty list, so no batch runs.
     */
    public void setMaxPreloadCount(int maxCount) {
        this.maxPreloadCount = maxCount;
    }

    /**
     * preloadAd reports false when it skips because a load is in flight or results are already
     * queued, and true once its load callback fires.
     */
    public interface PreloadCallback {
        void onPreloadResult(String slotId, boolean success);
    }

    /**
     * Drains requestInfos from the front in batches of parallelCount, waiting delaySeconds between
     * batches.
     */
    private class ParallelPreloader {
        private final Context context;
        private final List<PAGMPreloadRequestInfo> requestInfos;
        private final int parallelCount;
        private final int delaySeconds;
        /**
         * Starts at the request count and drops by one per callback; skipped banner or unmapped
         * requests never call back, so they never lower it.
         */
        private int pendingLoadNum;
        /**
         * Starts at the request count and drops by one for each result reported as unsuccessful.
         */
        private int failedLoadNum;

        ParallelPreloader(Context context, List<PAGMPreloadRequestInfo> requestInfos, int parallelCount, int delaySeconds) {
            this.context = context;
            this.requestInfos = requestInfos;
            this.parallelCount = parallelCount;
            this.delaySeconds = delaySeconds;
            this.pendingLoadNum = requestInfos.size();
            this.failedLoadNum = requestInfos.size();
        }

        /**
         * With 5 requests, parallelCount 2 and a delay of 3, the first call starts 2 loads, a
         * second call 3 s later starts 2 more, and a third call 3 s after that starts the last
         * one.
         */
        private void preloadBatch() {
            int i = 0;
            while (i < this.parallelCount) {
                Logger.log("PAGMediationSDK", ": parallel request index:" + i);

                if (!this.requestInfos.isEmpty()) {
                    PAGMPreloadRequestInfo preloadInfo = this.requestInfos.remove(0);
                    if (preloadInfo != null) {
                        // Each entry from filterUniqueRequests carries exactly one slot id.
                        String slotId = preloadInfo.getSlotIds().get(0);
                        AdRequestInfo pagmadslotbase = toSlotRequest(preloadInfo.getPagRequest(), slotId);
                        if (pagmadslotbase != null) {
                            // A banner request is skipped but still uses up one of this batch's
                            // parallel places, because i advances anyway.
                            if (pagmadslotbase.getAdType() == 1) {
                                Logger.log("PAGMediationSDK", "The PAGMPreloadRequestInfo passed in by preload is of Banner type, which does not support preloading of this type, slot: " + slotId);
                            } else {
                                // Batch preloads use load type 5.
                                PreloadManager.this.preloadAd(5, new PreloadCallback() {
                                    @Override
                                    public void onPreloadResult(String slotId, boolean success) {
                                        pendingLoadNum--;
                                        if (!success) {
                                            failedLoadNum--;
                                        }
                                        Logger.log("PAGMediationSDK", "--==-- pendingLoadNum: " + pendingLoadNum);

                                        if (pendingLoadNum <= 0) {
                                            Logger.log("PAGMediationSDK", "--==-- preloadCompleted");
                                        }
                                    }
                                }, pagmadslotbase);
                            }
                        } else {
                            Logger.log("PAGMediationSDK", "The GMAdSlotBase passed in by preload is empty, the slot: " + slotId);
                        }
                    }
                }
                i++;
            }

            // 剩余请求在间隔秒数后继续下一批
            if (!this.requestInfos.isEmpty()) {
                // The next batch is scheduled on the poster's handler after delaySeconds * 1000
                // ms, then run through UiThreadPoster.execute like the other preload work.
                UiThreadPoster.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UiThreadPoster.execute(new NamedRunnable("pagm_load_preload") {
                            @Override
                            public void run() {
                                preloadBatch();
                            }
                        });
                    }
                }, this.delaySeconds * 1000L);
            }

        }
    }

    /**
     * Maps request classes to ad types: app open 3, rewarded 7, interstitial 8, banner 1, native
     * 5. Any other class gives null, and the batch logs and skips it.
     */
    private AdRequestInfo toSlotRequest(PAGRequest pagRequest, String slotId) {
        if (pagRequest instanceof PAGAppOpenRequest) {
            return new AdRequestInfo(pagRequest, slotId, 3);
        } else if (pagRequest instanceof PAGRewardedRequest) {
            return new AdRequestInfo(pagRequest, slotId, 7);
        } else if (pagRequest instanceof PAGInterstitialRequest) {
            return new AdRequestInfo(pagRequest, slotId, 8);
        } else if (pagRequest instanceof PAGBannerRequest) {
            return new AdRequestInfo(pagRequest, slotId, 1);
        } else if (pagRequest instanceof PAGNativeRequest) {
            return new AdRequestInfo(pagRequest, slotId, 5);
        } else {
            return null;
        }
    }

    public void preloadAd(int loadType, final PreloadCallback callback, AdRequestInfo requestInfo) {
        final String slotId = requestInfo.getSlotId();
        Boolean bool = this.preloadingStates.get(slotId);
        ArrayList<CachedAd> cachedLoaders =  this.preloadCache.get(slotId);
        // A load in flight or any queued CachedAd blocks a new preload. Queued entries are not
        // checked for validity here, so stale ones still block until pollCachedRequest removes
        // them.
        boolean adType = bool != null && bool;
        boolean isAvailable = cachedLoaders != null && !cachedLoaders.isEmpty();
        if (adType || isAvailable) {
            Logger.log("PAGMediationSDK", slotId, " has started preload, return");
            if (callback != null) {
                callback.onPreloadResult(slotId, false);
            }
        } else {
            // Marked before the load starts, so a second call for the same slot made while this
            // one runs is rejected.
            this.preloadingStates.put(slotId, true);
            // The loader works on a copy carrying the caller's load type: 2 from the show
            // listener, 6 from the show API, or 5 from a batch.
            final AdLoader adLoader = new AdLoader(AdTypeMapper.map(requestInfo.getAdType()), requestInfo.copyWithLoadType(loadType));
            adLoader.load(new AdLoader.AdLoadCallback() {
                @Override
                public void onError(@NonNull AdError adError) {
                    // Clearing the flag lets the slot be preloaded again after a failure.
                    PreloadManager.this.preloadingStates.put(slotId, false);
                    if (callback != null) {
                        callback.onPreloadResult(slotId, true);
                    }
                }

                @Override
                public void onSuccess() {
                    // The loader is queued before the flag is cleared, so at every moment either
                    // the flag or the queued entry blocks a duplicate preload.
                    PreloadManager.this.cacheRequest(adLoader);
                    PreloadManager.this.preloadingStates.put(slotId, false);
                    if (callback != null) {
                        callback.onPreloadResult(slotId, true);
                    }
                }
            });
        }
    }
}
