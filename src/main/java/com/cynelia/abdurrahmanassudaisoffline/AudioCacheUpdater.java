/*
 * Runs as a TaskService task with its own foreground notification. It finds the target map, sets
 * three fields of one item, then writes the whole map back to the named file.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: KEY becomes cached at
 * PATH with status DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * file's, else a new one), and the file is written. Answers SAVED, or ERROR when that fails.
 */
public class AudioCacheUpdater extends TaskService
  {
  public AudioCacheUpdater()
    {
    super(R.id.audio_cache_updater_notification);
    }

  @Override
  Intent run(Intent start, Task task)
    {
    String filename = start.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.AUDIO_CACHE_FILENAME");
    String key = start.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.KEY");
    try
      {
      // A registered map is changed in place, so the item is already there when that cache becomes
      // current again.
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      if(cache == null)
        {
        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // A missing file just leaves the new map empty. Any other read failure ends in ERROR, and
        // nothing is written.
        try(InputStream in = openFileInput(filename))
          {
          cache.read(in);
          }
          catch(FileNotFoundException e)
          {
          }
        }

      // The size is left as it was. setStatus reports to the map's status listener, and a map made
      // here has none.
      cache.setPath(key, start.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.PATH"));
      cache.setCached(key, true);
      cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      try(OutputStream out = openFileOutput(filename, MODE_PRIVATE))
        {
        cache.write(out);
        }
      return result("SAVED", start);
      }
      catch(IOException | IllegalArgumentException e)
      {
      return result("ERROR", start);
      }
    }
  }
