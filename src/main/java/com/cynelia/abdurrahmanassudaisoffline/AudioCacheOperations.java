/*
 * Gives a client bound in the same process its calls on the cache service: starting and deleting
 * downloads, reading items by key or path, and setting an item's flag, size and status. The tests
 * reach it by casting the binder that onBind returns.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import android.app.PendingIntent;

/**
 * What a bound client does with the cache, through ServiceBinder.
 */
public interface AudioCacheOperations
  {
  boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean downloadItem(String uri);

  boolean deleteItem(String key);

  CacheItem getItem(String key);

  boolean hasItem(String key);

  boolean isItemCached(String key);

  String getItemPath(String key);

  String getItemKey(String path);

  String getCacheDirectory();

  void setItemFlag(String key, boolean cached);

  void setItemStatus(String uri, CacheItem.CacheStatus status);

  void setItemSize(String uri, int size);

  void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status);
  }
