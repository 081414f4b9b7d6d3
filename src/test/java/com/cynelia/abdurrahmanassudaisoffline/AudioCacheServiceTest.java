/*
 * Checks the cache service from a bound client and through its DELETE action. It asserts on the
 * service's state and on the broadcasts the host reports as received.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
  {
  private final ServiceHost host = new ServiceHost().open();

  @Test
  public void aBoundClientSetsAndReadsItemsAndHearsOfStatusChanges() throws Exception
    {
    AudioCacheService service = host.service(AudioCacheService.class);
    List<String> heard = new ArrayList<>();
    service.setStatusListener((uri, status) -> heard.add(uri + " " + status));
    @SuppressWarnings("unchecked")
    AudioCacheOperations client = ((ServiceBinder<AudioCacheOperations>)service.onBind(new Intent())).getService();

    client.setItemSizeAndStatus("http://host/a.mp3", 42, CacheItem.CacheStatus.READY);
    // Setting the flag reports no status, so the listener is expected to hear one event only, from
    // the size-and-status call.
    client.setItemFlag("http://host/a.mp3", true);
    host.settle();

    CacheItem item = client.getItem("http://host/a.mp3");
    assertEquals(42, item.getSize());
    assertTrue(item.isCached());
    assertEquals(CacheItem.CacheStatus.READY, item.getStatus());
    // An unknown key answers an empty item: not cached, with an empty path.
    assertFalse(client.getItem("http://host/unknown.mp3").isCached());
    assertEquals("", client.getItemPath("http://host/unknown.mp3"));
    // The STATUS_CHANGE broadcast is expected to carry the status name as STATUS and the key as
    // FILE.
    Intent change = host.received("STATUS_CHANGE").get(0);
    assertEquals("READY", change.getStringExtra(ServiceHost.PREFIX + "extra.STATUS"));
    assertEquals("http://host/a.mp3", change.getStringExtra(ServiceHost.PREFIX + "extra.FILE"));
    assertEquals(List.of("http://host/a.mp3 READY"), heard);
    }

  @Test
  public void deleteRemovesACachedFileAndMarksTheItemReady() throws Exception
    {
    AudioCacheService service = host.service(AudioCacheService.class);
    File file = new File(service.getCacheDirectory(), "a.mp3");
    file.getParentFile().mkdirs();
    file.createNewFile();
    service.currentCache.setPath("http://host/a.mp3", file.getPath());
    service.setItemFlag("http://host/a.mp3", true);
    // This item's path names a file that was never made.
    service.currentCache.setPath("http://host/gone.mp3", file.getPath() + ".gone");
    service.setItemFlag("http://host/gone.mp3", true);

    // DELETE names the item by FROM_URI. The expected DELETED answer echoes that key and adds the
    // file path as TO_PATH.
    host.deliver(new Intent(ServiceHost.PREFIX + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class).putExtra(ServiceHost.PREFIX + "extra.FROM_URI", "http://host/a.mp3"));
    host.settle();

    assertFalse(file.exists());
    Intent deleted = host.received("DELETED").get(0);
    assertEquals("http://host/a.mp3", deleted.getStringExtra(ServiceHost.PREFIX + "extra.FROM_URI"));
    assertEquals(file.getPath(), deleted.getStringExtra(ServiceHost.PREFIX + "extra.TO_PATH"));
    assertFalse(service.isItemCached("http://host/a.mp3"));
    // After the delete the item is expected to be uncached and back to READY.
    assertEquals(CacheItem.CacheStatus.READY, service.getItem("http://host/a.mp3").getStatus());

    // deleteItem should answer false for an unknown key. It should answer true for a cached item
    // whose file is already gone, and only uncache it: no second DELETED and no ERROR follow.
    assertFalse(service.deleteItem("http://host/unknown.mp3"));
    assertTrue(service.deleteItem("http://host/gone.mp3"));
    host.settle();
    assertFalse(service.isItemCached("http://host/gone.mp3"));
    assertEquals(1, host.received("DELETED").size());
    assertEquals(0, host.received("ERROR").size());
    }
  }
