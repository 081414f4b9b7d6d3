/*
 * Exercises AudioCacheMap on its own, under Robolectric because it uses Uri and Environment. It
 * covers eviction with its file deletion and report, merging, and the naming of temporary paths.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
  {
  @Test
  public void pastItsCapacityTheEldestItemIsDroppedAndItsFileDeleted() throws Exception
    {
    File first = Files.createTempFile("first", ".mp3").toFile();
    List<String> reports = new ArrayList<>();
    // With capacity 1, the put of the second key inside setStatus evicts the first, deletes its
    // temp file and reports true.
    AudioCacheMap map = new AudioCacheMap(1, (uri, path, result) -> reports.add(uri + " " + path + " " + result));
    map.setPath("http://host/first.mp3", first.getPath());
    map.setCached("http://host/first.mp3", true);
    map.setStatus("http://host/second.mp3", CacheItem.CacheStatus.QUEUED);

    assertFalse(first.exists());
    assertFalse(map.hasItem("http://host/first.mp3"));
    assertTrue(map.hasItem("http://host/second.mp3"));
    assertEquals(List.of("http://host/first.mp3 " + first.getPath() + " true"), reports);
    }

  @Test
  public void mergeCopiesMissingItemsAndCachedOnesOverUncached()
    {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.setPath("a", "/own/a");
    map.setPath("b", "/own/b");
    map.setCached("b", true);
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setPath("a", "/other/a");
    other.setCached("a", true);
    other.setPath("b", "/other/b");
    other.setPath("c", "/other/c");

    // Key a is cached in other but uncached here, so other's copy wins. Key b is cached here and
    // kept. Key c is missing here and copied.
    map.mergeInto(other);

    assertEquals("/other/a", map.getPath("a"));
    assertTrue(map.isCached("a"));
    assertEquals("/own/b", map.getPath("b"));
    assertEquals("/other/c", map.getPath("c"));
    assertEquals("c", map.getKey("/other/c"));
    }

  @Test
  public void tempPathsAreNamedAfterTheKeyAndNeverTaken() throws Exception
    {
    AudioCacheMap map = new AudioCacheMap(10, null);
    String path = map.createTempPath("http://host/dir/a.mp3?x=1");
    // The query is dropped, so the name is a.mp3.
    assertEquals(new File(map.getDirectory(), "a.mp3").getPath(), path);

    map.setPath("http://host/dir/a.mp3?x=1", path);
    // a.mp3 is now held by the first key's path, so this gives 1_a.mp3 even though no file exists
    // yet.
    String second = map.createTempPath("http://other/a.mp3");
    assertNotEquals(path, second);
    new File(map.getDirectory()).mkdirs();
    new File(second).createNewFile();
    // a.mp3 is held by a path and 1_a.mp3 is on disk, so the loop goes on to 2_a.mp3.
    String third = map.createTempPath("http://other/a.mp3");
    assertNotEquals(path, third);
    assertNotEquals(second, third);
    }
  }
