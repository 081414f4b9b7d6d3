/*
 * Runs real HTTP downloads against a local server to check downloads end to end. It covers success
 * and the cached repeat, and refusals by storage state, content type and HTTP status. It also
 * covers cancellation midway, and a download that finishes after its cache stopped being current.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
  {
  private final ServiceHost host = new ServiceHost().open();
  /**
   * 300000 bytes, enough for several reads of up to 65536 bytes before and after the halfway
   * stall.
   */
  private final byte[] audio = new byte[300000];
  /**
   * The server sends the first half of a body, then waits for this.
   */
  private CountDownLatch gate = new CountDownLatch(0);
  private final HttpServer server;
  private final String url;

  public DownloadTest() throws Exception
    {
    for(int i = 0; i < audio.length; i++)
      {
      // The cast wraps, so the bytes cycle through every value and a misplaced chunk shows in the
      // compare.
      audio[i] = (byte)i;
      }
    // Port 0 lets the system pick a free port, which is read back into url.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange ->
      {
      String path = exchange.getRequestURI().getPath();
      // .html paths get a text/html type with a parameter; every other path gets audio/mpeg.
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      // /missing paths get a 404 but still send a body. The length header always says 300000,
      // which becomes the progress maximum.
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, audio.length);
      try(OutputStream out = exchange.getResponseBody())
        {
        out.write(audio, 0, audio.length / 2);
        out.flush();
        // Blocks the handler midway until the gate opens, keeping the download in progress.
        gate.await();
        out.write(audio, audio.length / 2, audio.length - audio.length / 2);
        }
        catch(InterruptedException e)
        {
        }
      });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

  @After
  public void stopServer()
    {
    // Opens the gate so that a handler still waiting can finish before the server stops.
    gate.countDown();
    server.stop(0);
    }

  private AudioCacheService download(String uri, boolean autoplay, PendingIntent autoplayIntent) throws Exception
    {
    return host.deliver(new Intent(ServiceHost.PREFIX + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
        .putExtra(ServiceHost.PREFIX + "extra.FROM_URI", uri)
        .putExtra(ServiceHost.PREFIX + "extra.AUTOPLAY", autoplay)
        .putExtra(ServiceHost.PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent));
    }

  @Test
  public void downloadFetchesTheFileIntoTheCacheThenAnswersAlreadyInCache() throws Exception
    {
    PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    // With autoplay on, the service is expected to fire this PendingIntent, whose "play" broadcast
    // is checked below.
    AudioCacheService service = download(url + "a.mp3", true, play);
    host.settle();

    assertEquals(url + "a.mp3", host.received("DOWNLOADING").get(0).getStringExtra(ServiceHost.PREFIX + "extra.FROM_URI"));
    Intent downloaded = host.received("DOWNLOADED").get(0);
    assertEquals(url + "a.mp3", downloaded.getStringExtra(ServiceHost.PREFIX + "extra.FROM_URI"));
    String path = downloaded.getStringExtra(ServiceHost.PREFIX + "extra.TO_PATH");
    assertEquals(path, service.getItemPath(url + "a.mp3"));
    assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
    assertTrue(service.isItemCached(url + "a.mp3"));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url + "a.mp3").getStatus());
    assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    // The service must leave the foreground once the download is recorded.
    assertTrue(shadowOf(service).isForegroundStopped());

    // A repeat for a cached key is expected to answer ALREADY_IN_CACHE with the same path and
    // start no new download.
    download(url + "a.mp3", false, null);
    host.settle();
    assertEquals(path, host.received("ALREADY_IN_CACHE").get(0).getStringExtra(ServiceHost.PREFIX + "extra.TO_PATH"));
    assertEquals(1, host.received("DOWNLOADED").size());
    }

  @Test
  public void refusedDownloadsEndInErrorOrStartNothing() throws Exception
    {
    // This delivery with an empty key yields the service object. The ERROR indices below show it
    // is expected to broadcast no ERROR.
    AudioCacheService service = download("", false, null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    download(url + "a.mp3", false, null);
    host.settle();
    // With storage removed, the download is expected to start no service and post no foreground
    // notification, as DownloadPolicy decides.
    assertNull(shadowOf(host.app).peekNextStartedService());
    assertNull(shadowOf(service).getLastForegroundNotification());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    download(url + "page.html", false, null);
    host.settle();
    download(url + "missing.mp3", false, null);
    host.settle();
    Intent refused = host.received("ERROR").get(0);
    assertEquals(url + "page.html", refused.getStringExtra(ServiceHost.PREFIX + "extra.FILE"));
    // The message keeps the full header, while the match used only text/html, as FileDownloader
    // does.
    assertEquals("Unacceptable content type: text/html; charset=utf-8", refused.getStringExtra(ServiceHost.PREFIX + "extra.ERROR_MESSAGE"));
    assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url + "page.html").getStatus());
    // Status 404 fails the 2xx check before any body is read.
    assertEquals("HTTP 404 Not Found", host.received("ERROR").get(1).getStringExtra(ServiceHost.PREFIX + "extra.ERROR_MESSAGE"));
    assertFalse(service.isItemCached(url + "missing.mp3"));
    assertTrue(shadowOf(service).isForegroundStopped());
    }

  @Test
  public void destroyingTheDownloaderMidwayCancelsTheItem() throws Exception
    {
    gate = new CountDownLatch(1);
    AudioCacheService service = download(url + "a.mp3", false, null);
    NotificationManager notifications = (NotificationManager)host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Waits until the download notification shows some progress. The server's stall at half keeps
    // the download from finishing.
    host.settle(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
        && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
    Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
    assertEquals("a.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // The maximum is the Content-Length of 300000.
    assertEquals(audio.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

    // Stopping the downloader cancels its task in onDestroy, which broadcasts CANCELLED. Opening
    // the gate afterwards lets the stalled read return.
    host.stop(FileDownloader.class);
    gate.countDown();
    host.settle();
    assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url + "a.mp3").getStatus());
    assertFalse(service.isItemCached(url + "a.mp3"));
    assertTrue(shadowOf(service).isForegroundStopped());
    }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception
    {
    gate = new CountDownLatch(1);
    AudioCacheService service = host.service(AudioCacheService.class);
    AudioCacheService.registerCache("updater-a", new AudioCacheMap(10, null));
    AudioCacheService.registerCache("updater-b", new AudioCacheMap(10, null));
    service.activateCache("updater-a", false);
    download(url + "a.mp3", false, null);
    // Waits until the download has started, then switches the current cache while the server holds
    // the body at half.
    host.settle(() -> host.received("DOWNLOADING").size() > 0);
    service.activateCache("updater-b", false);
    gate.countDown();
    host.settle();

    String path = host.received("DOWNLOADED").get(0).getStringExtra(ServiceHost.PREFIX + "extra.TO_PATH");
    assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
    // The finished download goes to the cache that started it, not to the current one.
    assertFalse(service.hasItem(url + "a.mp3"));
    assertTrue(shadowOf(service).isForegroundStopped());
    // The file for updater-a begins with the item's line in AudioCacheMap's text form: key, tab,
    // path, tab.
    assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath("updater-a").toPath())).startsWith(url + "a.mp3\t" + path + "\t"));
    service.activateCache("updater-a", false);
    // The map registered for updater-a is expected to hold the item as well, so it answers cached
    // without a reload.
    assertTrue(service.isItemCached(url + "a.mp3"));
    assertEquals(path, service.getItemPath(url + "a.mp3"));
    }
  }
