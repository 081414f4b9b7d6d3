/*
 * Runs as a TaskService task under its own foreground notification. It writes the registered map
 * through AudioCacheMap.write while holding that map's lock.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, and answers
 * SAVED, or ERROR when no map is registered under the name or the write fails.
 */
public class AudioCacheSaver extends TaskService
  {
  public AudioCacheSaver()
    {
    super(R.id.audio_cache_saver_notification);
    }

  @Override
  Intent run(Intent start, Task task)
    {
    String filename = start.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME");
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    if(cache == null)
      {
      return result("ERROR", start);
      }

    // MODE_PRIVATE replaces the file's contents. A name holding a path separator makes
    // openFileOutput throw IllegalArgumentException, which is caught below.
    try(OutputStream out = openFileOutput(filename, MODE_PRIVATE))
      {
      cache.write(out);
      return result("SAVED", start);
      }
      catch(IOException | IllegalArgumentException e)
      {
      return result("ERROR", start);
      }
    }
  }
