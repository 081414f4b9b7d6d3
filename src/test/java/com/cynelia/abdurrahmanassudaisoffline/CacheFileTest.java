/*
 * Follows cache files through the service. It covers saving only when something changed, and a
 * change made while a save is in flight. It also covers reloading a file when its name becomes
 * current again, saving on stop, and merging another file into the current one.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest
  {
  private final ServiceHost host = new ServiceHost().open();

  @Test
  public void aSavedCacheFileIsLoadedBackWhenItBecomesCurrentAgain() throws Exception
    {
    AudioCacheService service = host.service(AudioCacheService.class);
    service.activateCache("first", false);
    host.settle();
    // Activating a name with no file behind it is expected to produce exactly one ERROR broadcast.
    assertEquals(1, host.received("ERROR").size());

    service.setItemFlag("http://host/a.mp3", true);
    service.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
    // With ONLY_IF_CHANGED set, the second delivery below finds nothing changed and is expected to
    // write nothing.
    Intent save = new Intent(ServiceHost.PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(ServiceHost.PREFIX + "extra.ONLY_IF_CHANGED", true);
    host.deliver(save);
    host.settle();
    assertEquals("first", host.received("SAVED").get(0).getStringExtra(ServiceHost.PREFIX + "extra.FILENAME"));
    host.deliver(save);
    host.settle();
    assertEquals(1, host.received("SAVED").size());

    // A change made after the saver wrote the file, but before its SAVED arrives, is saved later.
    service.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.QUEUED);
    host.deliver(save);
    // The saver is started by hand from the start intent the service just issued, so the test can
    // act between the write and its SAVED answer.
    host.service(AudioCacheSaver.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
    int waits = 0;
    do
      {
      Thread.sleep(5);
      }
    while(!new String(Files.readAllBytes(host.app.getFileStreamPath("first").toPath())).contains("QUEUED") && ++waits < 1000);
    // This change lands after the write but before SAVED is handled. The third SAVED shows it was
    // not lost.
    service.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
    host.settle();
    host.deliver(save);
    host.settle();
    assertEquals(3, host.received("SAVED").size());

    // Unregistering "first" makes the next activation read it from the file.
    AudioCacheService.registerCache("first", null);
    service.activateCache("second", false);
    host.settle();
    assertFalse(service.hasItem("http://host/a.mp3"));
    service.activateCache("first", false);
    host.settle();
    // LOADED carries FILENAME back because every result copies the start extras.
    assertEquals("first", host.received("LOADED").get(0).getStringExtra(ServiceHost.PREFIX + "extra.FILENAME"));
    assertTrue(service.isItemCached("http://host/a.mp3"));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("http://host/a.mp3").getStatus());

    service.setItemStatus("http://host/b.mp3", CacheItem.CacheStatus.READY);
    host.stop(AudioCacheService.class);
    host.settle();
    // Stopping the service is expected to save the current cache. A key followed by a tab is how
    // its line starts in the file.
    assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath("first").toPath())).contains("http://host/b.mp3\t"));
    }

  @Test
  public void anotherCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception
    {
    AudioCacheService service = host.service(AudioCacheService.class);
    AudioCacheService.registerCache("main", new AudioCacheMap(10, null));
    service.activateCache("main", false);
    service.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.READY);
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setPath("http://host/b.mp3", "/music/b.mp3");
    other.setCached("http://host/b.mp3", true);
    try(OutputStream out = host.app.openFileOutput("other", Context.MODE_PRIVATE))
      {
      other.write(out);
      }

    // MERGE_AND_DELETE rides along in the extras, and the loader itself never reads it. The
    // assertions expect the service to merge the loaded map, delete the file and set
    // notfound_other.
    host.deliver(new Intent(host.app, AudioCacheLoader.class).putExtra(ServiceHost.PREFIX + "extra.FILENAME", "other").putExtra(ServiceHost.PREFIX + "extra.MERGE_AND_DELETE", true));
    host.settle();

    assertEquals("other", host.received("LOADED").get(0).getStringExtra(ServiceHost.PREFIX + "extra.FILENAME"));
    // Key a, already current, survives the merge. Key b comes from the file, cached and with its
    // path.
    assertTrue(service.hasItem("http://host/a.mp3"));
    assertTrue(service.isItemCached("http://host/b.mp3"));
    assertEquals("/music/b.mp3", service.getItemPath("http://host/b.mp3"));
    assertFalse(host.app.getFileStreamPath("other").exists());
    assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
    }
  }
