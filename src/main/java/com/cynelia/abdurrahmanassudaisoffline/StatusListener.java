/*
 * Receives an item's key and new status whenever AudioCacheMap's setStatus or setSizeAndStatus
 * reports one.
 */
package com.cynelia.abdurrahmanassudaisoffline;

public interface StatusListener
  {
  void onStatusChanged(String uri, CacheItem.CacheStatus status);
  }
