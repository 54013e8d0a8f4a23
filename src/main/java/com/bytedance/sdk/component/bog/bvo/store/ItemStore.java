/*
 * Declares a package-private store of Entry values, looked up by url or listed whole.
 */
package com.bytedance.sdk.component.bog.bvo.store;

import java.util.List;

/**
 * Interface for stores.
 */
interface ItemStore {

  void put(Entry entry);

  void add(Entry entry);

  void remove(Entry entry);

  Entry get(String url);

  List<Entry> getAll();
}
