/*
 * Keeps one cache's items in an insertion-ordered map bounded by a capacity, and moves them to and
 * from cache files. Every read or change of items runs under the map's own lock. Status reports go
 * to statusListener after that lock is released. An eviction inside put deletes the dropped item's
 * file and tells deleteListener. The task services load, merge and save these maps.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by key (the uri they are downloaded from), at most capacity of them: past it
 * the eldest item is dropped and its file deleted. Cache files hold it in a plain text form, one
 * item a line: key, path, size, cached flag and status, separated by tabs.
 */
public class AudioCacheMap
  {
  /**
   * Stands for "no cache yet"; the service replaces it with a map of its own.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /**
   * Package-private and never assigned here. Each report reads it once, so it may be swapped or
   * cleared at any time.
   */
  StatusListener statusListener;
  DeleteListener deleteListener;
  private final Map<String, CacheItem> items;

  public interface DeleteListener
    {
    void onDeleted(String uri, String path, boolean result);
    }

  public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
    this.deleteListener = deleteListener;
    // LinkedHashMap's default order is insertion order, so eldest means first added, and setting
    // fields on an existing item never moves it. With capacity 0, as EMPTY has, every put removes
    // the item just added.
    items = new LinkedHashMap<String, CacheItem>()
      {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
        // Called after each put of a new key. For example, with capacity 1, adding a second key
        // makes the size 2, so the first key is removed.
        if(size() <= capacity)
          {
          return false;
          }

        String path = eldest.getValue().path;
        if(path.length() > 0)
          {
          File file = new File(path);
          // Counts as deleted when the file is gone afterwards, even if it never existed. This
          // runs under the caller's lock; an item with an empty path gets neither a delete nor a
          // report.
          boolean deleted = file.delete() || !file.exists();
          if(AudioCacheMap.this.deleteListener != null)
            {
            AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
            }
          }
        return true;
        }
      };
    }

  /**
   * Inserting a missing item here means every setter can evict the eldest item. All callers hold
   * the lock.
   */
  private CacheItem obtain(String key)
    {
    CacheItem item = items.get(key);
    if(item == null)
      {
      item = new CacheItem();
      items.put(key, item);
      }
    return item;
    }

  private void reportStatus(String key, CacheItem.CacheStatus status)
    {
    StatusListener listener = statusListener;
    if(listener != null)
      {
      listener.onStatusChanged(key, status);
      }
    }

  public void setStatus(String key, CacheItem.CacheStatus status)
    {
    synchronized(this)
      {
      obtain(key).status = status;
      }
    // Reported after leaving the lock, so the listener never runs while this map is locked.
    reportStatus(key, status);
    }

  public void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status)
    {
    synchronized(this)
      {
      CacheItem item = obtain(key);
      item.size = size;
      item.status = status;
      }
    reportStatus(key, status);
    }

  public synchronized void setSize(String key, int size)
    {
    obtain(key).size = size;
    }

  public synchronized void setPath(String key, String path)
    {
    obtain(key).path = path;
    }

  public synchronized void setCached(String key, boolean cached)
    {
    obtain(key).cached = cached;
    }

  /**
   * Returns the stored object itself, so later changes show through it. An unknown key gets a new
   * empty item that is not stored.
   */
  public synchronized CacheItem getItem(String key)
    {
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
    }

  public synchronized boolean hasItem(String key)
    {
    return items.containsKey(key);
    }

  public synchronized boolean isCached(String key)
    {
    CacheItem item = items.get(key);
    return item != null && item.cached;
    }

  public synchronized String getPath(String key)
    {
    return getItem(key).path;
    }

  /**
   * The key of the item whose file is at path, or "" when there is none.
   */
  public synchronized String getKey(String path)
    {
    for(Map.Entry<String, CacheItem> entry : items.entrySet())
      {
      if(entry.getValue().path.equals(path))
        {
        return entry.getKey();
        }
      }
    return "";
    }

  public String getDirectory()
    {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

  /**
   * A path in getDirectory() that no file or item holds yet, named after the key's last path
   * segment, with a number in front where that name is taken.
   */
  public synchronized String createTempPath(String key)
    {
    String name = Uri.parse(key).getLastPathSegment();
    if(name == null || name.length() == 0)
      {
      name = "audio";
      }

    File file = new File(getDirectory(), name);
    // A name is taken by a file on disk or by any item's path, so the candidates run a.mp3,
    // 1_a.mp3, 2_a.mp3 and on. Nothing is reserved here: the path stays free until a file or
    // setPath takes it.
    for(int i = 1; file.exists() || getKey(file.getAbsolutePath()).length() > 0; i++)
      {
      file = new File(getDirectory(), i + "_" + name);
      }
    return file.getAbsolutePath();
    }

  /**
   * Copies in each item of other that this map lacks, or holds uncached while other holds it
   * cached.
   */
  public void mergeInto(AudioCacheMap other)
    {
    // Copies other's items under other's lock, then applies them under this lock. The two locks
    // are never held together, and the two maps share no item objects.
    Map<String, CacheItem> copies = new LinkedHashMap<>();
    synchronized(other)
      {
      for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
        copies.put(entry.getKey(), entry.getValue().copy());
        }
      }

    synchronized(this)
      {
      for(Map.Entry<String, CacheItem> entry : copies.entrySet())
        {
        CacheItem own = items.get(entry.getKey());
        if(own == null || (!own.cached && entry.getValue().cached))
          {
          // Replacing a key keeps its place. A new key goes last and can evict this map's eldest
          // item and delete its file.
          items.put(entry.getKey(), entry.getValue());
          }
        }
      }
    }

  public synchronized void write(OutputStream out) throws IOException
    {
    Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    for(Map.Entry<String, CacheItem> entry : items.entrySet())
      {
      CacheItem item = entry.getValue();
      writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.cached + "\t" + item.status.name() + "\n");
      }
    // Flushes the writer's buffer but leaves the stream open; closing it is the caller's job.
    writer.flush();
    }

  /**
   * Adds the items of a cache file; a line that is not in the text form fails with an
   * IOException.
   */
  public synchronized void read(InputStream in) throws IOException
    {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    for(String line = reader.readLine(); line != null; line = reader.readLine())
      {
      String[] fields = line.split("\t", -1);
      try
        {
        // Lines overwrite the fields of existing items. New keys past capacity evict earlier items
        // and delete their files.
        CacheItem item = obtain(fields[0]);
        item.path = fields[1];
        item.size = Integer.parseInt(fields[2]);
        item.cached = Boolean.parseBoolean(fields[3]);
        item.status = CacheItem.CacheStatus.valueOf(fields[4]);
        }
        catch(RuntimeException e)
        {
        // Too few fields, a bad number or an unknown status all end here. Items from earlier lines
        // stay in the map.
        throw new IOException("Not a cache line: " + line, e);
        }
      }
    }
  }
