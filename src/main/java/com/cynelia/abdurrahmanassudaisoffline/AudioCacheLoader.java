/*
 * Runs as a TaskService task with no foreground notification (id 0). It reads one cache file into
 * a fresh map, and registers that map only when the whole read succeeds.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it with
 * AudioCacheService under that name and answers LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it can't be read.
 */
public class AudioCacheLoader extends TaskService
  {
  public AudioCacheLoader()
    {
    super(0);
    }

  @Override
  Intent run(Intent start, Task task)
    {
    String filename = start.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME");
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    try(InputStream in = openFileInput(filename))
      {
      cache.read(in);
      }
      catch(FileNotFoundException e)
      {
      return result("FILE_NOT_FOUND", start);
      }
      catch(IOException | IllegalArgumentException e)
      {
      return result("ERROR", start);
      }

    // Reached only after a complete read. On any failure the partly filled map is dropped and
    // nothing is registered. The answer copies the start extras, so its receiver gets FILENAME
    // back.
    AudioCacheService.registerCache(filename, cache);
    return result("LOADED", start);
    }
  }
