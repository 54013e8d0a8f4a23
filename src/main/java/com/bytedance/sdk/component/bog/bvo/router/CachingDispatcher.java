package com.bytedance.sdk.component.bog.bvo.router;

import android.text.TextUtils;

import com.bytedance.sdk.component.pipeline.core.Hub;
import com.bytedance.sdk.component.pipeline.core.config.stats.FetchStats;
import com.bytedance.sdk.component.pipeline.core.report.StatsReporter;
import com.bytedance.sdk.component.pipeline.core.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A layer over the dispatcher to provide
 * cached fetches.
 *
 */
public class CachingDispatcher extends BaseDispatcher {

  private final Queue<String> pendingIds;


  private final Router dispatcher;

  private final ResultCache cache;

  public CachingDispatcher() {
    pendingIds = new ConcurrentLinkedQueue<>();
    dispatcher = new Dispatcher(pendingIds);
    cache = new ResultCache();
  }

  @Override
  public synchronized void dispatch(Task task, int networkType) {
    // Hand to the dispatcher unless the network type is 5 or the policy disallows the current network.
    if (networkType != 5 && Hub.getInstance()
            .getPolicy().allows(Hub.getInstance().getNetworkType())) {
      if (dispatcher != null && task != null) dispatcher.dispatch(task, networkType);
    }
    // Every task is also handed to the cache.
    if (cache != null && task != null) cache.dispatch(task, networkType);
  }

  @Override
  public synchronized void dispatchBatch(int taskId, List<Task> tasks) {
    for (Task task : tasks) {
      pendingIds.remove(task.getId());
    }
    if (dispatcher != null) dispatcher.dispatchBatch(taskId, tasks);
    if (cache != null) cache.dispatchBatch(taskId, tasks);
  }

  /**
   * Fetches from the dispatcher, falling back to the cache. Ids of the returned
   * tasks are added to the pending ids until their batch is dispatched.
   */
  @Override
  public synchronized List<Task> fetch(int taskId, int requests, List<String> allowedIds) {
    // If the dispatcher returns nothing, the cache is queried and any cached task whose id is
    // pending or allowed is dropped. For example, with pending [a], allowed [b] and cached a, b,
    // c, only c is returned. Results come from HashMap keys, so order is not kept and duplicate
    // ids collapse to one.
    List<Task> entries = dispatcher.fetch(taskId, requests, allowedIds);
    if (entries == null || entries.size() == 0) {
      Map<String, Task> map = new HashMap<>();
      List<String> ids = new ArrayList<>(pendingIds);
      if (allowedIds != null && !allowedIds.isEmpty()) ids.addAll(allowedIds);
      List<Task> tasks = cache.fetch(taskId, requests, ids);
      // If no cached entries then return
      if (tasks == null || tasks.size() == 0) return new ArrayList<>();
      // Key the cached tasks by id and drop those whose id is pending or given.
      for (Task task : tasks) {
        map.put(task.getId(), task);
      }
      if (ids.size() != 0) {
        for (String id : ids) {
          Task task = map.get(id);
          if (task != null) map.remove(id);
        }
      }
      tasks.clear();
      for (String taskId0 : map.keySet()) {
        tasks.add(map.get(taskId0));
      }
      entries = tasks;

    } else {
      // For taskId 1 or 2, cached tasks related to the first entry are merged in, minus pending
      // ids. Dispatcher entries are not filtered and replace cached tasks with the same id.
      if (taskId == 1 || taskId == 2) {
        List<Task> tasks = cache.fetchCached(entries.get(0), entries.size());
        if (tasks != null && tasks.size() != 0) {
          // Key the cached tasks by id and drop those whose id is pending.
          Map<String, Task> map = new HashMap<>();
          for (Task task : tasks) {
            map.put(task.getId(), task);
          }
          if (pendingIds != null && !pendingIds.isEmpty()) {
            ArrayList<String> localIds = new ArrayList<>(pendingIds);
            for (Task task : tasks) {
              for (String id : localIds) {
                if (TextUtils.equals(task.getId(), id)) {
                  map.remove(task.getId());
                  break;
                }
              }
            }
          }
          /*
           * Entries from the dispatcher replace cached entries with the same id.
           */
          for (Task task : entries) {
            map.put(task.getId(), task);
          }
          entries.clear();
          for (String taskId0 : map.keySet()) {
            entries.add(map.get(taskId0));
          }
          tasks.clear();
        }
      }
    }
    // Every returned id is marked pending until its batch is dispatched.
    if (entries == null || entries.isEmpty()) return new ArrayList<>();
    for (Task task : entries) {
      pendingIds.offer(task.getId());
    }
    return entries;
  }

  @Override
  public synchronized boolean contains(int taskId, boolean isRetry) {
    if (dispatcher.contains(taskId, isRetry)) {
      StatsReporter.report(FetchStats.cacheContains(), 1);
      return true;
    }

    // The cache is consulted only for taskId 1 or 2.
    if (taskId == 1 || taskId == 2) {
      boolean contains = cache.contains(taskId, isRetry);
      if (contains) {
        StatsReporter.report(FetchStats.cacheFetched(), 1);
        return true;
      }
      return false;
    }
    return false;
  }

  @Override
  public void onProgress(int id, long progress) {
    cache.onProgress(id, progress);
    dispatcher.onProgress(id, progress);
  }
}
