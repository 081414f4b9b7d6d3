/*
 * Holds one item's fields with package access. AudioCacheMap sets them under its lock, and other
 * code reads them through the getters.
 */
package com.cynelia.abdurrahmanassudaisoffline;

/**
 * One cached item: where its file is, how large it is, whether the file is in the cache and what
 * is happening to it. AudioCacheMap changes it; a client reads it.
 */
public class CacheItem
  {
  public enum CacheStatus
    {
    QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
    }

  /**
   * Defaults are no path, size 0, not cached and READY; empty() and new map items start this way.
   */
  String path = "";
  int size;
  boolean cached;
  CacheStatus status = CacheStatus.READY;

  /**
   * The item answered for an unknown key: no path, not cached.
   */
  public static CacheItem empty()
    {
    return new CacheItem();
    }

  /**
   * A field-by-field copy, which mergeInto uses so that two maps never share an item.
   */
  CacheItem copy()
    {
    CacheItem item = new CacheItem();
    item.path = path;
    item.size = size;
    item.cached = cached;
    item.status = status;
    return item;
    }

  public String getPath()
    {
    return path;
    }

  public int getSize()
    {
    return size;
    }

  public boolean isCached()
    {
    return cached;
    }

  public CacheStatus getStatus()
    {
    return status;
    }
  }
