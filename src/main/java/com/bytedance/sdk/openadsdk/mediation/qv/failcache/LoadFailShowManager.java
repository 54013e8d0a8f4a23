/*
 * Keeps cache entries in an in-memory map in front of persistent CacheStorage, as one process-wide
 * instance. Reads check the map first, then fall back to storage and put any hit into the map.
 * Writes update the map and then storage, keyed by the entry's getKey(). Entries use either a
 * single key or a compound key, which the map addresses as firstKey + "_" + secondKey. saveOrMerge
 * reads any previous entry before writing, so ads carried over from the old record are merged into
 * the new one.
 */
package com.bytedance.sdk.openadsdk.mediation.qv.failcache;

import com.bytedance.sdk.openadsdk.mediation.core.CacheConfigProvider;
import com.bytedance.sdk.openadsdk.mediation.storage.db.CacheStorage;
import com.bytedance.sdk.openadsdk.mediation.storage.db.CacheStorageImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 持久保存广告的相关数据信息，并在内存中缓存。
 */
public class LoadFailShowManager {
    private static final String TAG = "PAGMediationSDK_" + LoadFailShowManager.class.getSimpleName();
    /**
     * Holder class: the instance, and with it the storage, is only created on the first
     * getInstance() call, and class initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private static LoadFailShowManager instance = new LoadFailShowManager();
    }

    public static LoadFailShowManager getInstance() {
        return SingletonHolder.instance;
    }

    private CacheStorage<CacheEntry> storage;
    private Map<String, CacheEntry> memoryCache;

    /**
     * A storage hit is cached in the map under cacheEntry.getKey(), not under the key passed in. A
     * miss in both places returns null and caches nothing.
     */
    public CacheEntry getBean(String key) {
        if (storage == null) {
            return null;
        }

        CacheEntry cacheEntry = null;
        if (memoryCache != null) {
            cacheEntry = memoryCache.get(key);
        }
        if (cacheEntry != null) {
            return cacheEntry;
        }

        cacheEntry = storage.load(key);
        if (cacheEntry != null) {
            if (memoryCache != null) {
                memoryCache.put(cacheEntry.getKey(), cacheEntry);
            }
        }
        return cacheEntry;
    }

    private LoadFailShowManager() {
        // CacheConfigProvider must already have a context when getInstance() is first called,
        // because the storage is built here.
        storage = new CacheStorageImpl(CacheConfigProvider.getContext());
        memoryCache = new ConcurrentHashMap<>();
    }

    /**
     * Removes the entry from the map and from storage, so a later getBean cannot bring it back
     * from either place.
     */
    public void remove(String key) {
        if (storage == null) {
            return;
        }
        if (memoryCache != null) {
            memoryCache.remove(key);
        }
        storage.delete(key);
    }

    /**
     * Same as remove(key) for compound entries. For example, firstKey "a" and secondKey "b" clear
     * map key "a_b".
     */
    public void remove(String firstKey,String secondKey) {
        if (storage == null) {
            return;
        }
        if (memoryCache != null) {
            memoryCache.remove(firstKey + "_" + secondKey);
        }
        storage.delete(firstKey,secondKey);
    }

    public CacheEntry getBean(String firstKey,String secondKey) {
        if (storage == null) {
            return null;
        }

        CacheEntry cacheEntry = null;
        if (memoryCache != null) {
            cacheEntry = memoryCache.get(firstKey+"_"+secondKey);
        }
        if (cacheEntry != null) {
            return cacheEntry;
        }

        cacheEntry = storage.load(firstKey,secondKey);
        if (cacheEntry != null) {
            if (memoryCache != null) {
                memoryCache.put(cacheEntry.getKey(), cacheEntry);
            }
        }
        return cacheEntry;
    }

    /**
     * 保存记录；若已有旧记录，则先合并旧记录中的数据再更新
     * @param cacheEntry 待保存的记录
     */
    public void saveOrMerge(CacheEntry cacheEntry) {

        CacheEntry lastCacheEntry = null;
        // Looks up the previous record the same way it would have been stored, so a compound entry
        // is found by both keys. The lookup may put that old record into the map; the new entry
        // replaces it below.
        if (cacheEntry.isCompoundKey()) { // 这里取出值
            lastCacheEntry = getBean(cacheEntry.getFirstKey(),cacheEntry.getSecondKey());
        } else {
            lastCacheEntry = getBean(cacheEntry.getFirstKey());
        }

        // No previous record, so the entry is inserted as new and no merge happens.
        if (lastCacheEntry == null) {
            if (storage == null) {
                return;
            }
            if (memoryCache != null) {
                memoryCache.put(cacheEntry.getKey(), cacheEntry);
            }
            storage.insert(cacheEntry);
            return;
        }

        // 开始合并

        Map<String, CachedAd> map = new HashMap<>();
        // Indexes the old ads by their key. For each new ad with the same key, mergeFrom copies
        // data from the old ad; new ads with no old match are kept as they are.
        for (CachedAd cachedAd : lastCacheEntry.getAds()) {
            map.put(cachedAd.getKey(), cachedAd);
        }

        for (CachedAd cachedAd : cacheEntry.getAds()) {
            if (map.containsKey(cachedAd.getKey())) {
                CachedAd lastBeanTemp = map.get(cachedAd.getKey());
                if (lastBeanTemp != null) {
                    cachedAd.mergeFrom(lastBeanTemp);
                }
            }
        }

        if (memoryCache != null) {
            memoryCache.put(cacheEntry.getKey(), cacheEntry);
        }
        // put writes the map again and saves to storage. Unlike the new-record branch above, this
        // path uses save rather than insert.
        put(cacheEntry);
    }
    public void put(CacheEntry cacheEntry) {
        if (storage == null) {
            return;
        }
        if (memoryCache != null) {
            memoryCache.put(cacheEntry.getKey(), cacheEntry);
        }
        storage.save(cacheEntry);
    }

    /**
     * Sets one int value on the entry, then rewrites the whole entry to the map and storage.
     * updateLong works the same way for long values.
     */
    public void updateInt(CacheEntry cacheEntry,String key, int value) {
        if (storage == null) {
            return;
        }
        cacheEntry.setInt(key,value);
        if (memoryCache != null) {
            memoryCache.put(cacheEntry.getKey(), cacheEntry);
        }
        storage.save(cacheEntry);
    }
    public void updateLong(CacheEntry cacheEntry,String key, long value) {
        if (storage == null) {
            return;
        }
        cacheEntry.setLong(key,value);
        if (memoryCache != null) {
            memoryCache.put(cacheEntry.getKey(), cacheEntry);
        }
        storage.save(cacheEntry);
    }
}
