/*
 * Keeps one SlotRequestManager per slot cache key and routes bidding ads, report data, listeners
 * and cache picks to it. Every public method finds its manager through findSlotManagerByConfig.
 * That method returns a manager only when the slot config enables slot caching and has a non-empty
 * cache key, creating the manager on first use. Event-based calls also require the instance's
 * BiddingAd to be disk-cached. When any input or condition is missing, the call does nothing or
 * returns an empty result rather than failing.
 */
package com.bytedance.sdk.openadsdk.mediation.preload;

import android.text.TextUtils;
import android.util.Pair;

import com.bytedance.sdk.openadsdk.mediation.bidding.model.BiddingAd;
import com.bytedance.sdk.openadsdk.mediation.core.config.AdConfigManager;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdInstance;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdRequestInfo;
import com.bytedance.sdk.openadsdk.mediation.core.model.AdSlotConfig;
import com.bytedance.sdk.openadsdk.mediation.core.model.SlotRequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 按广告位管理 SlotRequestManager
 */
public class AdSlotManager {

    /**
     * Created lazily in getInstance with double-checked locking; volatile ensures a thread that
     * skips the lock sees a fully constructed object.
     */
    private static volatile AdSlotManager instance;
    /** 广告位请求管理器映射表 */
    private final Map<String, SlotRequestManager> slotManagers = new HashMap<>();

    private AdSlotManager() {
        // 私有构造函数
    }

    /**
     * The first null check avoids locking once the instance exists; the second, inside the lock,
     * stops two racing threads from each building one.
     */
    public static AdSlotManager getInstance() {
        if (instance == null) {
            synchronized (AdSlotManager.class) {
                if (instance == null) {
                    instance = new AdSlotManager();
                }
            }
        }
        return instance;
    }

    /**
     * 根据广告实例获取对应的广告位管理器
     *
     * @param instance 广告实例
     * @return SlotRequestManager 实例，如果不是 disk 缓存则返回 null
     */
    private SlotRequestManager findSlotManagerByEvent(AdInstance instance) {
        if (instance == null) {
            return null;
        }

        // 检查竞价广告是否为磁盘缓存
        BiddingAd biddingResponse = instance.getBiddingAd();
        // Only disk-cached bidding ads reach a slot manager; a memory-only or absent bid makes
        // both dispatch methods return without doing anything.
        if (biddingResponse == null || !biddingResponse.isCacheDisk()) {
            return null;
        }

        AdRequestInfo request = instance.getRequestInfo();
        if (request == null) {
            return null;
        }

        // A null slot config is handled by findSlotManagerByConfig, which then returns null.
        AdSlotConfig adSlotBo = request.getSlotConfig();
        return findSlotManagerByConfig(adSlotBo);
    }

    /**
     * 将广告实例的竞价广告交给对应的广告位管理器
     *
     * @param instance 广告实例
     */
    public void dispatchShowEvent(AdInstance instance) {
        // A null instance also yields null here, so instance is known to be non-null below.
        SlotRequestManager slotRequestManager = findSlotManagerByEvent(instance);
        if (slotRequestManager == null) {
            return;
        }

        BiddingAd apserverbiddingresponse = instance.getBiddingAd();
        if (apserverbiddingresponse == null) {
            return;
        }

        slotRequestManager.addBiddingAd(apserverbiddingresponse);
    }

    /**
     * 根据广告位配置获取或创建广告位请求管理器
     *
     * @param slotConfig 广告位配置
     * @return SlotRequestManager 实例，启用广告位模式时返回实例，未启用时返回 null
     */
    private SlotRequestManager findSlotManagerByConfig(AdSlotConfig slotConfig) {
        if (slotConfig == null) {
            return null;
        }

        // With slot caching disabled, no manager is created or returned, so every public method on
        // this slot becomes a no-op.
        if (!slotConfig.isSlotCacheEnabled()) {
            return null;
        }

        String cacheKey = slotConfig.getCacheKey();
        // An empty or null key would collide across slots in the map, so such configs get no
        // manager.
        if (TextUtils.isEmpty(cacheKey)) {
            return null;
        }

        return getOrCreateSlotManager(cacheKey);
    }

    /**
     * 获取或创建广告位请求管理器
     *
     * @param slotId 广告位标识
     * @return SlotRequestManager 实例
     */
    private SlotRequestManager getOrCreateSlotManager(String slotId) {
        // The fast path reads without the lock. The second lookup under the lock makes two threads
        // that miss at once end up sharing the same manager instead of replacing one another.
        SlotRequestManager manager = slotManagers.get(slotId);
        if (manager == null) {
            synchronized (slotManagers) {
                manager = slotManagers.get(slotId);
                if (manager == null) {
                    manager = new SlotRequestManager(slotId);
                    slotManagers.put(slotId, manager);
                }
            }
        }
        return manager;
    }
    /**
     * 初始化广告位
     * 确保管理器被创建
     *
     * @param adSlotBo 广告位配置
     */
    public void prepareSlot(AdSlotConfig adSlotBo) {
        // The return value is dropped; the call exists only to create the manager ahead of use
        // when the config allows it.
        findSlotManagerByConfig(adSlotBo);
    }

    /**
     * 注册广告位监听器
     *
     * @param adSlotBo 广告位配置
     * @param cb       监听器
     */
    public void registerSlotListener(AdSlotConfig adSlotBo, SlotRequestManager.Listener cb) {
        SlotRequestManager slotRequestManager = findSlotManagerByConfig(adSlotBo);
        if (slotRequestManager == null || cb == null) {
            return;
        }

        // 检查配置开关
        AdConfigManager config = AdConfigManager.getInstance();
        // The listener is added only when the switch equals exactly 1; 0, 2 or any other value
        // skips it, although the manager has already been created by this point.
        int sswitch = config.getConfig().getSlotListenerSwitch();
        if (sswitch != 1) {
            return;
        }
        slotRequestManager.addListener(cb);
    }

    /**
     * 将竞价广告与数据交给对应的广告位管理器
     *
     * @param request      广告位请求信息
     * @param apserverbiddingresponse 竞价广告
     * @param jsonobject 数据
     */
    public void reportSlotData(AdRequestInfo request, BiddingAd apserverbiddingresponse, JSONObject jsonobject) {
        // All three inputs are required, because the JSON is converted to text before it is
        // stored.
        if (request == null || apserverbiddingresponse == null || jsonobject == null) {
            return;
        }

        SlotRequestManager slotRequestManager = findSlotManagerByConfig(request.getSlotConfig());
        if (slotRequestManager == null) {
            return;
        }
        // Any Throwable from toString or saveData is swallowed, so a failed report never reaches
        // the caller.
        try {
            slotRequestManager.saveData(apserverbiddingresponse, jsonobject.toString());
        } catch (Throwable th) {
        }
    }

    /**
     * 挑选缓存项
     *
     * @param adSlotBo                   广告位配置
     * @param apserverbiddingresponseList 待选列表
     * @return 首个选中项 + 完整的筛选结果列表
     */
    public Pair<BiddingAd, ArrayList<BiddingAd>> pickCachedAd(AdSlotConfig adSlotBo, ArrayList<BiddingAd> apserverbiddingresponseList) {
        // 1. 获取管理器
        SlotRequestManager managerImpl =
                findSlotManagerByConfig(adSlotBo);
        if (managerImpl == null) {
            // With no manager, the caller still gets a non-null empty list, with null as the
            // chosen item.
            return new Pair<>(null, new ArrayList<>());
        }

        // 2. 调用 SlotRequestManager 进行筛选
        ArrayList<BiddingAd> biddingList = managerImpl.selectAds(apserverbiddingresponseList,
                adSlotBo.getCacheCount());

        // An empty selection returns the list from selectAds unchanged, with null as the chosen
        // item.
        if (biddingList.isEmpty()) {
            return new Pair<>(null, biddingList);
        }

        // 3. 第一个作为选中项，同时返回完整列表
        BiddingAd best = biddingList.get(0);
        // The chosen item stays in the list; for a selection [A, B] the result is (A, [A, B]).
        return new Pair<>(best, biddingList);
    }

    /**
     * 将不支持多次解析的竞价广告交给对应的广告位管理器
     *
     * @param instance 广告实例
     */
    public void dispatchLoadEvent(AdInstance instance) {
        SlotRequestManager slotRequestManager = findSlotManagerByEvent(instance);
        if (slotRequestManager == null) {
            return;
        }
        final BiddingAd response = instance.getBiddingAd();
        // At load time only ads that cannot be parsed more than once are handed over, whereas
        // dispatchShowEvent hands over any disk-cached bid.
        if (response == null || response.isAbleMultipleParse()) {
            return;
        }
        slotRequestManager.addBiddingAd(response);
    }


}
