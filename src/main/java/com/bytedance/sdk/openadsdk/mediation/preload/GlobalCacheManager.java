/*
 * Holds one SlotCache per slot id and forwards cache operations to it, but only for requests whose
 * slot config enables global caching. When caching is disabled each method returns a neutral value
 * (an empty list, false, or a Pair of nulls) or does nothing. PreloadManager uses hasCache to
 * decide whether a global-cache preload should start, and preloadIntoCache to hand over a finished
 * AdLoader and learn whether to preload again.
 */
package com.bytedance.sdk.openadsdk.mediation.preload;

import android.util.Pair;

import com.bytedance.sdk.openadsdk.mediation.bidding.model.BiddingAd;
import com.bytedance.sdk.openadsdk.mediation.core.load.task.AdLoader;
import com.bytedance.sdk.openadsdk.mediation.core.load.task.CachedAd;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdInstance;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdSlotConfig;
import com.bytedance.sdk.openadsdk.mediation.core.model.SlotCache;

import java.util.ArrayList;
import java.util.HashMap;

public class GlobalCacheManager {

    private static volatile GlobalCacheManager instance;
    /**
     * Keyed by request slot id; entries are only added, and clear or reset act on a SlotCache's
     * contents while leaving the map entry in place.
     */
    private final HashMap<String, SlotCache> cacheBySlot = new HashMap<>();

    /**
     * Double-checked locking on the class; the volatile field makes the published instance visible
     * to threads that skip the lock.
     */
    public static GlobalCacheManager getInstance() {
        if (instance == null) {
            synchronized (GlobalCacheManager.class) {
                if (instance == null) {
                    instance = new GlobalCacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * 仅在广告位启用全局缓存时获取或创建对应的缓存，否则返回 null。
     */
    private SlotCache getCacheFor(AdRequestInfo request) {
        // The request must be non-null, because its slot id is read before the config check.
        String slotId = request.getSlotId();
        AdSlotConfig config = request.getSlotConfig();
        // With a null config or global cache disabled, no SlotCache is created, so callers fall
        // back to their default return values.
        if (config == null || !config.isGlobalCacheEnabled()) {
            return null;
        }
        SlotCache cache = cacheBySlot.get(slotId);
        if (cache == null) {
            // The second lookup under the lock ensures that two threads missing at the same time
            // share one SlotCache.
            synchronized (cacheBySlot) {
                cache = cacheBySlot.get(slotId);
                if (cache == null) {
                    cache = new SlotCache();
                    cacheBySlot.put(slotId, cache);
                }
            }
        }
        return cache;
    }

    public ArrayList<AdInstance> getCachedAds(AdRequestInfo slot, CachedAd loaded) {
        SlotCache cache = getCacheFor(slot);
        if (cache == null) {
            // Returns a fresh empty list, so callers can iterate without a null check.
            return new ArrayList<>();
        }
        return cache.getAds(loaded);
    }

    public void clearCache(AdRequestInfo slot) {
        SlotCache cache = getCacheFor(slot);
        if (cache == null) {
            return;
        }
        cache.clear();
    }

    public void resetCache(AdRequestInfo slot) {
        SlotCache cache = getCacheFor(slot);
        if (cache == null) {
            return;
        }
        cache.reset();
    }

    public boolean hasCache(AdRequestInfo slot) {
        SlotCache cache = getCacheFor(slot);
        if (cache == null) {
            return false;
        }
        return cache.hasCache(slot);
    }

    public void addToCache(AdInstance instance) {
        // The instance and its request info must be non-null, because getCacheFor reads the slot
        // id directly from the request.
        SlotCache cache = getCacheFor(instance.getRequestInfo());
        if (cache == null) {
            return;
        }
        cache.add(instance);
    }

    public boolean isCacheReady(AdRequestInfo slot) {
        SlotCache cache = getCacheFor(slot);
        if (cache == null) {
            return false;
        }
        return cache.isReady();
    }



    public Pair<ArrayList<AdInstance>, ArrayList<BiddingAd>> takeCachedAds(AdRequestInfo slot, CachedAd currentLoader) {
        SlotCache cache = getCacheFor(slot);
        if (cache == null) {
            // Unlike getCachedAds, the disabled case returns a Pair whose two parts are both null,
            // so callers must check each part.
            return new Pair<>(null, null);
        }
        return cache.take(slot, currentLoader);
    }
    /**
     * 将预加载完成的加载器交给对应广告位的缓存。
     *
     * @param slot 请求的广告位信息
     * @param finish 已完成加载的加载器
     * @return 是否需要继续预加载
     */
    public boolean preloadIntoCache(AdRequestInfo slot, AdLoader finish) {
        SlotCache cache = getCacheFor(slot);
        if (cache == null) {
            return false;
        }
        // The result drives PreloadManager's preload chain; returning false when caching is
        // disabled stops any further preload for the slot.
        return cache.addLoaded(slot, finish);
    }

    public void removeFromCache(AdInstance instance) {
        SlotCache cache = getCacheFor(instance.getRequestInfo());
        if (cache == null) {
            return;
        }
        cache.remove(instance);
    }
}
