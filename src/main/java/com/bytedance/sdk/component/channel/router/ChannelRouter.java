/*
 * Routes events to six channels, each a handler bound to an event pool, and pulls them back out in
 * a fixed priority order. The constructor builds a handler only for channels whose ChannelSwitch
 * is on. It takes each pool from the DispatchContext singleton and gives every handler the same
 * token queue. dispatch and dispatchBatch pick a channel from an event's tag and type bytes. fetch
 * and containsKey walk the channels from primary to senary and stop at the first ready one. A
 * handler exists only if its switch was on when the constructor ran.
 */
package com.bytedance.sdk.component.channel.router;

import com.bytedance.sdk.component.channel.core.dispatch.DispatchContext;
import com.bytedance.sdk.component.channel.core.dispatch.config.ChannelSwitch;
import com.bytedance.sdk.component.channel.core.dispatch.config.stat.StatKeys;
import com.bytedance.sdk.component.channel.core.dispatch.model.EventItem;
import com.bytedance.sdk.component.channel.core.dispatch.model.pool.EventPool;
import com.bytedance.sdk.component.channel.core.dispatch.router.handler.PrimaryHandler;
import com.bytedance.sdk.component.channel.core.dispatch.router.handler.QuaternaryHandler;
import com.bytedance.sdk.component.channel.core.dispatch.router.handler.QuinaryHandler;
import com.bytedance.sdk.component.channel.core.dispatch.router.handler.SecondaryHandler;
import com.bytedance.sdk.component.channel.core.dispatch.router.handler.SenaryHandler;
import com.bytedance.sdk.component.channel.core.dispatch.router.handler.TertiaryHandler;
import com.bytedance.sdk.component.channel.core.dispatch.stat.StatCounter;

import java.util.List;
import java.util.Queue;

public class ChannelRouter implements Router {

    /**
     * The same queue instance is passed to the constructor of every handler built below.
     */
    private Queue<String> tokenQueue;

    /**
     * Read once from the DispatchContext singleton when the router is built.
     */
    RouterConfig config;

    /**
     * Each pool and handler pair stays null unless that channel's switch was on at construction. A
     * handler is built around the pool stored beside it, so containsKey reads the limit of the
     * pool that handler uses.
     */
    private EventPool primaryPool;
    private PrimaryHandler primaryHandler;

    private EventPool secondaryPool;
    private SecondaryHandler secondaryHandler;

    private EventPool tertiaryPool;
    private TertiaryHandler tertiaryHandler;

    private EventPool quaternaryPool;
    private QuaternaryHandler quaternaryHandler;

    private EventPool quinaryPool;
    private QuinaryHandler quinaryHandler;

    private EventPool senaryPool;
    private SenaryHandler senaryHandler;

    public ChannelRouter(Queue<String> queue) {

        tokenQueue = queue;

        config = DispatchContext.getInstance().getRouterConfig();

        // 按开关初始化各通道的队列池和处理器
        if (ChannelSwitch.isPrimaryEnabled()) {
            primaryPool = DispatchContext.getInstance().getPrimaryPool();
            primaryHandler = new PrimaryHandler(primaryPool, queue);
        }
        if (ChannelSwitch.isSecondaryEnabled()) {
            // Secondary prefers its own pool and falls back to getSharedPool when DispatchContext
            // returns null, so it may then draw from the same source as tertiary and quaternary.
            if (DispatchContext.getInstance().getSecondaryPool() != null) {
                secondaryPool = DispatchContext.getInstance().getSecondaryPool();
            } else {
                secondaryPool = DispatchContext.getInstance().getSharedPool();
            }
            secondaryHandler = new SecondaryHandler(secondaryPool, queue);
        }
        if (ChannelSwitch.isTertiaryEnabled()) {
            // Tertiary and quaternary both take getSharedPool, while the primary, quinary and
            // senary channels use their own getters with no fallback.
            tertiaryPool = DispatchContext.getInstance().getSharedPool();
            tertiaryHandler = new TertiaryHandler(tertiaryPool, queue);
        }
        if (ChannelSwitch.isQuaternaryEnabled()) {
            quaternaryPool = DispatchContext.getInstance().getSharedPool();
            quaternaryHandler = new QuaternaryHandler(quaternaryPool, queue);
        }
        if (ChannelSwitch.isQuinaryEnabled()) {
            quinaryPool = DispatchContext.getInstance().getQuinaryPool();
            quinaryHandler = new QuinaryHandler(quinaryPool, queue);
        }
        if (ChannelSwitch.isSenaryEnabled()) {
            senaryPool = DispatchContext.getInstance().getSenaryPool();
            senaryHandler = new SenaryHandler(senaryPool, queue);
        }
    }

    @Override
    public void onIdle(int channelType, long usage) {

    }

    @Override
    public void dispatch(EventItem packet, int timeout) {
        // Any Throwable is swallowed, so dispatch never throws. This covers a null packet, an
        // exception from a handler, or a handler that was never built.
        try {
            // Pairs map as (tag, type): (0,1) primary, (3,2) secondary, (0,2) tertiary, (1,2)
            // quaternary, (1,3) quinary, (2,3) senary. Any other pair, or a pair whose channel is
            // switched off, drops the packet without notice.
            byte tag = packet.getTag();
            byte type = packet.getType();
            // 根据 tag 和 type 选择通道
            if (tag == 0 && type == 1
                    && ChannelSwitch.isPrimaryEnabled()) {
                primaryHandler.handle(packet);
            } else if (tag == 3 && type == 2
                    && ChannelSwitch.isSecondaryEnabled()) {
                secondaryHandler.handle(packet);
            } else if (tag == 0 && type == 2
                    && ChannelSwitch.isTertiaryEnabled()) {
                tertiaryHandler.handle(packet);
            } else if (tag == 1 && type == 2
                    && ChannelSwitch.isQuaternaryEnabled()) {
                quaternaryHandler.handle(packet);
            } else if (tag == 1 && type == 3
                    && ChannelSwitch.isQuinaryEnabled()) {
                quinaryHandler.handle(packet);
            } else if (tag == 2 && type == 3
                    && ChannelSwitch.isSenaryEnabled()) {
                senaryHandler.handle(packet);
            }
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void dispatchBatch(int channelType, List<EventItem> packets) {

        // 异常情况: packets 为 null 或 无元素 或 packets.get(0)为null
        if (packets == null || packets.size() == 0 || packets.get(0) == null) {
            return;
        }

        // 获取packets的tag和type
        byte type = packets.get(0).getType();
        // Only the first element is inspected, so a list whose first item is (1,3) goes whole to
        // the quinary handler even if later items carry other tags. Unlike dispatch, this method
        // has no catch, so exceptions from a handler reach the caller.
        byte tag = packets.get(0).getTag();

        // 按首个元素的 tag 和 type 整批分发
        if (tag == 0 && type == 1
                && ChannelSwitch.isPrimaryEnabled()) {
            primaryHandler.handleBatch(channelType, packets);
        } else if (tag == 3 && type == 2
                && ChannelSwitch.isSecondaryEnabled()) {
            secondaryHandler.handleBatch(channelType, packets);
        } else if (tag == 0 && type == 2
                && ChannelSwitch.isTertiaryEnabled()) {
            tertiaryHandler.handleBatch(channelType, packets);
        } else if (tag == 1 && type == 2
                && ChannelSwitch.isQuaternaryEnabled()) {
            quaternaryHandler.handleBatch(channelType, packets);
        } else if (tag == 1 && type == 3
                && ChannelSwitch.isQuinaryEnabled()) {
            quinaryHandler.handleBatch(channelType, packets);
        } else if (tag == 2 && type == 3
                && ChannelSwitch.isSenaryEnabled()) {
            senaryHandler.handleBatch(channelType, packets);
        }
    }

    @Override
    public List<EventItem> fetch(int channelType, int timeout, List<String> tokens) {

        List<EventItem> res;

        // Each enabled channel is polled only if its isReady returns true. Order is primary,
        // secondary, tertiary, quaternary, quinary, senary, and the first non-null, non-empty list
        // wins, so lower channels are not touched once one returns data.
        if (ChannelSwitch.isPrimaryEnabled()) {
            if (primaryHandler.isReady(channelType, timeout)) {
                res = primaryHandler.poll(channelType, timeout);
                if (res != null && res.size() != 0) {
                    // 记录使用次数
                    StatCounter.add(StatKeys.getPrimaryHitKey(),1);
                    return res;
                }
            }
        }
        if (ChannelSwitch.isSecondaryEnabled()) {
            if (secondaryHandler.isReady(channelType, timeout)) {
                res = secondaryHandler.poll(channelType, timeout);
                if (res != null && res.size() != 0) {
                    // Secondary and senary results are returned without a StatCounter entry; only
                    // primary, tertiary, quaternary and quinary count hits.
                    return res;
                }
            }
        }
        if (ChannelSwitch.isTertiaryEnabled()) {
            if (tertiaryHandler.isReady(channelType, timeout)) {
                res = tertiaryHandler.poll(channelType, timeout);
                if (res != null && res.size() != 0) {
                    // 记录使用次数
                    StatCounter.add(StatKeys.getTertiaryHitKey(),1);
                    return res;
                }
            }
        }
        if (ChannelSwitch.isQuaternaryEnabled()) {
            if (quaternaryHandler.isReady(channelType, timeout)) {
                res = quaternaryHandler.poll(channelType, timeout);
                if (res != null && res.size() != 0) {
                    // 记录使用次数
                    StatCounter.add(StatKeys.getQuaternaryHitKey(),1);
                    return res;
                }
            }
        }
        if (ChannelSwitch.isQuinaryEnabled()) {
            if (quinaryHandler.isReady(channelType, timeout)) {
                res = quinaryHandler.poll(channelType, timeout);
                if (res != null && res.size() != 0) {
                    // 记录使用次数
                    StatCounter.add(StatKeys.getQuinaryHitKey(),1);
                    return res;
                }
            }
        }
        if (ChannelSwitch.isSenaryEnabled()) {
            if (senaryHandler.isReady(channelType, timeout)) {
                res = senaryHandler.poll(channelType, timeout);
                if (res != null && res.size() != 0) {
                    return res;
                }
            }
        }
        // Returns null, not an empty list, when every enabled channel is unready or yields
        // nothing, so callers must check for null.
        return null;
    }

    @Override
    public boolean containsKey(int channelType, boolean isMainThread) {

        // Readiness is asked with the pool's getLimit() as the second argument, where fetch passes
        // the caller's timeout. Handler and pool are null-checked, so a channel switched on after
        // construction is skipped instead of throwing. The first ready channel returns true, in
        // the same order as fetch.
        if (ChannelSwitch.isPrimaryEnabled() && primaryHandler != null
                && primaryPool != null && primaryHandler.isReady(channelType,
                primaryPool.getLimit())) {
            return true;
        }
        if (ChannelSwitch.isSecondaryEnabled() && secondaryHandler != null
                && secondaryPool != null && secondaryHandler.isReady(channelType,
                secondaryPool.getLimit())) {
            return true;
        }
        if (ChannelSwitch.isTertiaryEnabled() && tertiaryHandler != null
                && tertiaryPool != null && tertiaryHandler.isReady(channelType,
                tertiaryPool.getLimit())) {
            return true;
        }
        if (ChannelSwitch.isQuaternaryEnabled() && quaternaryHandler != null
                && quaternaryPool != null && quaternaryHandler.isReady(channelType,
                quaternaryPool.getLimit())) {
            return true;
        }
        if (ChannelSwitch.isQuinaryEnabled() && quinaryHandler != null
                && quinaryPool != null && quinaryHandler.isReady(channelType,
                quinaryPool.getLimit())) {
            return true;
        }
        if (ChannelSwitch.isSenaryEnabled() && senaryHandler != null
                && senaryPool != null && senaryHandler.isReady(channelType,
                senaryPool.getLimit())) {
            return true;
        }
        return false;
    }

}
