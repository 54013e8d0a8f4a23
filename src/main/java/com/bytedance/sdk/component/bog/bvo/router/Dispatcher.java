/*
 * Routes tasks by their type and kind bytes to one of six handler-and-loader pairs, each built in
 * the constructor only when its switch in Switches is on. dispatch and dispatchBatch pick a single
 * pair through the same six type/kind tests in the same order. fetch and contains instead poll
 * every enabled pair in a fixed priority order and stop at the first hit. The pending-id queue
 * passed in is shared by reference with every handler and with CachingDispatcher, which adds the
 * ids of fetched tasks and removes them when their batch is dispatched.
 */
package com.bytedance.sdk.component.bog.bvo.router;

import com.bytedance.sdk.component.pipeline.core.Hub;
import com.bytedance.sdk.component.pipeline.core.config.Switches;
import com.bytedance.sdk.component.pipeline.core.config.stats.FetchStats;
import com.bytedance.sdk.component.pipeline.core.report.StatsReporter;
import com.bytedance.sdk.component.pipeline.core.task.Task;
import com.bytedance.sdk.component.pipeline.core.task.load.Loader;
import com.bytedance.sdk.component.pipeline.core.router.handler.FifthHandler;
import com.bytedance.sdk.component.pipeline.core.router.handler.FourthHandler;
import com.bytedance.sdk.component.pipeline.core.router.handler.PrimaryHandler;
import com.bytedance.sdk.component.pipeline.core.router.handler.SecondaryHandler;
import com.bytedance.sdk.component.pipeline.core.router.handler.SixthHandler;
import com.bytedance.sdk.component.pipeline.core.router.handler.ThirdHandler;

import java.util.List;
import java.util.Queue;

/**
 * Routes tasks to one of several handlers, chosen by the task's type and kind.
 * Each handler is only set up when its switch is enabled.
 */
public class Dispatcher implements Router {

  DataStore itemStore;

  /**
   * Each loader/handler pair stays null unless its switch was on at construction, and every method
   * re-checks the switch before touching a handler.
   */
  private Loader primaryLoader;
  private PrimaryHandler primaryHandler;

  private Loader secondaryLoader;
  private SecondaryHandler secondaryHandler;

  private Loader thirdLoader;
  private ThirdHandler thirdHandler;

  private Loader fifthLoader;
  private FifthHandler fifthHandler;

  private Loader fourthLoader;
  private FourthHandler fourthHandler;

  private Loader sixthLoader;
  private SixthHandler sixthHandler;

  //正在执行的id集合
  private Queue<String> pendingIds;

  /**
   * The caller's queue is stored and the same reference is handed to every handler built below, so
   * they all share one instance with the caller.
   */
  public Dispatcher(Queue<String> pendingIds) {
    this.pendingIds = pendingIds;
    itemStore = Hub.getInstance().getItemStore();
    // Initialise primary loader and setup primary handler.
    if (Switches.primaryEnabled()) {
      primaryLoader = Hub.getInstance().getPrimaryLoader();
      primaryHandler = new PrimaryHandler(primaryLoader, pendingIds);
    }

    // Initialise secondary loader and setup secondary handler. Without a
    // secondary loader the fallback loader is used.
    if (Switches.secondaryEnabled()) {
      if (Hub.getInstance().getSecondaryLoader() != null) {
        secondaryLoader = Hub.getInstance().getSecondaryLoader();
      } else {
        secondaryLoader = Hub.getInstance().getFallbackLoader();
      }

      secondaryHandler = new SecondaryHandler(secondaryLoader, pendingIds);
    }
    if (Switches.thirdEnabled()) {
      // The third and fourth pairs are both built on the hub's fallback loader, the same source
      // the secondary pair uses when the hub has no secondary loader.
      thirdLoader =Hub.getInstance().getFallbackLoader();
      thirdHandler = new ThirdHandler(thirdLoader, pendingIds);
    }
    if (Switches.fourthEnabled()) {
      fourthLoader =Hub.getInstance().getFallbackLoader();
      fourthHandler = new FourthHandler(fourthLoader, pendingIds);
    }
    if (Switches.fifthEnabled()) {
      fifthLoader = Hub.getInstance().getFifthLoader();
      fifthHandler = new FifthHandler(fifthLoader, pendingIds);
    }
    if (Switches.sixthEnabled()) {
      sixthLoader = Hub.getInstance().getSixthLoader();
      sixthHandler = new SixthHandler(sixthLoader, pendingIds);
    }
  }

  /**
   * Progress updates are dropped here; CachingDispatcher calls this after passing the same update
   * to its cache.
   */
  @Override
  public void onProgress(int id, long progress) {

  }

  /**
   * Hands one task to at most one handler: the first of six type/kind tests that matches and whose
   * switch is on wins. A task matching none, for example type 3 with kind 1, is dropped without
   * error. Any Throwable raised while routing or inside a handler is swallowed, so callers never
   * see a failure.
   */
  @Override
  public void dispatch(Task task, int networkType) {
    try {
      byte taskType = task.getType();
      byte mediaType = task.getKind();
      // Example: type 0 with kind 2 fails this test on kind and the next on type, then reaches the
      // third handler if its switch is on; if that switch is off, it fails the remaining tests and
      // is dropped.
      if (taskType == 0
              && mediaType == 1
              && Switches.primaryEnabled()) {
        primaryHandler.dispatch(task);
        return;
      }

      if (taskType == 3
              && mediaType == 2
              && Switches.secondaryEnabled()) {
        secondaryHandler.dispatch(task);
        return;
      }

      if (taskType == 0
              && mediaType == 2
              && Switches.thirdEnabled()) {
        thirdHandler.dispatch(task);
        return;
      }

      if (taskType == 1
              && mediaType == 2
              && Switches.fourthEnabled()) {
        fourthHandler.dispatch(task);
        return;
      }

      if (taskType == 1
              && mediaType == 3
              && Switches.fifthEnabled()) {
        fifthHandler.dispatch(task);
        return;
      }
      if (taskType == 2
              && mediaType == 3
              && Switches.sixthEnabled()) {
        sixthHandler.dispatch(task);
        return;
      }
    } catch (Throwable ignored) {

    }
  }

  /**
   * Routes a whole batch by the type and kind of its first task only, so callers must pass batches
   * whose tasks share one pair, since later tasks are never inspected. Unlike dispatch, nothing
   * here catches exceptions thrown by a handler.
   */
  @Override
  public void dispatchBatch(int taskId, List<Task> tasks) {
    // An empty, null or null-headed batch returns at once, which also keeps the get(0) below from
    // throwing.
    if (tasks == null || tasks.size() == 0 || tasks.get(0) == null) return;
    Task task = tasks.get(0);
    byte mediaType = task.getKind();
    byte taskType = task.getType();
    if (taskType == 0
            && mediaType == 1
            && Switches.primaryEnabled()) {
      primaryHandler.dispatchBatch(taskId, tasks);
      return;
    }

    if (taskType == 3
            && mediaType == 2
            && Switches.secondaryEnabled()) {
      secondaryHandler.dispatchBatch(taskId, tasks);
      return;
    }

    if (taskType == 0
            && mediaType == 2
            && Switches.thirdEnabled()) {
      thirdHandler.dispatchBatch(taskId, tasks);
      return;
    }

    if (taskType == 1
            && mediaType == 2
            && Switches.fourthEnabled()) {
      fourthHandler.dispatchBatch(taskId, tasks);
      return;
    }

    if (taskType == 1
            && mediaType == 3
            && Switches.fifthEnabled()) {
      fifthHandler.dispatchBatch(taskId, tasks);
      return;
    }
    if (taskType == 2
            && mediaType == 3
            && Switches.sixthEnabled()) {
      sixthHandler.dispatchBatch(taskId, tasks);
      return;
    }

  }

  /**
   * Polls the enabled handlers in the order primary, secondary, third, fourth, fifth, sixth, and
   * calls fetch only on one whose canFetch accepts this id and request count.
   */
  @Override
  public List<Task> fetch(int taskId, int requests, List<String> allowedIds) {
    // Try each enabled handler in turn; the first non-empty result is returned.
    if (Switches.primaryEnabled() && primaryHandler.canFetch(taskId, requests)) {
      List<Task> entries = primaryHandler.fetch(taskId, requests);
      if (entries != null && entries.size() != 0) {
        // Hits from the primary, third, fourth and fifth handlers each add one to their own fetch
        // counter; secondary and sixth hits return without reporting.
        StatsReporter.report(FetchStats.primaryFetched(), 1);
        return entries;
      }
    }
    if (Switches.secondaryEnabled() && secondaryHandler.canFetch(taskId, requests)) {
      List<Task> entries = secondaryHandler.fetch(taskId, requests);
      if (entries != null && entries.size() != 0) return entries;
    }
    if (Switches.thirdEnabled() && thirdHandler.canFetch(taskId, requests)) {
      List<Task> entries = thirdHandler.fetch(taskId, requests);
      if (entries != null && entries.size() != 0) {
        StatsReporter.report(FetchStats.thirdFetched(), 1);
        return entries;
      }
    }
    if (Switches.fourthEnabled()  && fourthHandler.canFetch(taskId, requests)) {
      List<Task> entries = fourthHandler.fetch(taskId, requests);
      if (entries != null && entries.size() != 0) {
        StatsReporter.report(FetchStats.fourthFetched(), 1);
        return entries;
      }
    }
    if (Switches.fifthEnabled()  && fifthHandler.canFetch(taskId, requests)) {
      List<Task> entries = fifthHandler.fetch(taskId, requests);
      if (entries != null && entries.size() != 0) {
        StatsReporter.report(FetchStats.fifthFetched(), 1);
        return entries;
      }
    }
    if (Switches.sixthEnabled()  && sixthHandler.canFetch(taskId, requests)) {
      List<Task> entries = sixthHandler.fetch(taskId, requests);
      if (entries != null && entries.size() != 0) {
        return entries;
      }
    }
    // Null, not an empty list, means no handler had anything; CachingDispatcher treats null and
    // empty alike and then turns to its cache.
    return null;
  }

  /**
   * Reports whether any enabled pair can serve the id, checking in the same priority order as
   * fetch. Each canFetch receives the pair's loader id as its second argument, where fetch passes
   * the request count. The null checks skip a pair whose switch is on now but whose handler was
   * never built.
   */
  @Override
  public boolean contains(int taskId, boolean isRetry) {
    if (Switches.primaryEnabled()
            && primaryHandler != null
            && primaryLoader != null
            && primaryHandler.canFetch(taskId, primaryLoader.getId()))return true;


    if (Switches.secondaryEnabled()
            && secondaryHandler != null
            && secondaryLoader != null
            && secondaryHandler.canFetch(taskId, secondaryLoader.getId())) return true;

    if (Switches.thirdEnabled()
            && thirdHandler != null
            && thirdLoader != null
            && thirdHandler.canFetch(taskId, thirdLoader.getId())) return true;

    if (Switches.fourthEnabled()
            && fourthHandler != null
            && fourthLoader != null
            && fourthHandler.canFetch(taskId, fourthLoader.getId())) return true;

    if (Switches.fifthEnabled()
            && fifthHandler != null
            && fifthLoader != null
            && fifthHandler.canFetch(taskId, fifthLoader.getId())) return true;

    if (Switches.sixthEnabled()
            && sixthHandler != null
            && sixthLoader != null
            && sixthHandler.canFetch(taskId, sixthLoader.getId())) return true;

    return false;
  }

}
