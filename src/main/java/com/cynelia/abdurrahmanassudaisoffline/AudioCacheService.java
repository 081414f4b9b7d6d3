/*
 * Runs the audio cache as a bound and started Android service that owns the active AudioCacheMap
 * and hands the real work to the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Start intents reach onStartCommand, which calls saveCache,
 * loadCache, download or deleteItem. The worker services report back through LocalBroadcastManager
 * to the four inner receivers registered in onCreate. Those receivers update item statuses, the
 * pending-download set and the foreground-download counter, then re-send the results as
 * AudioCache.broadcast.* intents. A static registry maps cache file names to maps so that they can
 * be handed between the saver, the loader and this service. The timestamps lastChangeTime and
 * lastSaveTime decide whether a save is due, and a save also runs once the last active download
 * ends.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheOperations
  {
  /**
   * Static registry of cache maps keyed by cache file name, shared by every instance and created
   * lazily by registerCache; being a ConcurrentHashMap, it can be read and written from different
   * threads.
   */
  private static Map<String, AudioCacheMap> caches;
  LocalBroadcastManager broadcastManager;
  /**
   * Name of the active cache file; SAVE_CACHE and LOAD_CACHE fall back to it when no name is
   * given, and downloader broadcasts are matched against it to tell whether they belong to the
   * active cache.
   */
  String currentFileName = "";
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * File currently being loaded; loadCache will not start a second load for the same name, and the
   * loader receiver resets it to "" once that load ends.
   */
  private String loadingFileName;
  /**
   * A load waiting for the running save to finish; the saver receiver starts it after any save
   * outcome and then clears it, and loadCache also clears it when it starts that same file.
   */
  private String pendingLoadFileName = "";
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Non-empty while a save is in flight; startSaver refuses to start a second save of the same
   * name, and each saver outcome resets it to "".
   */
  private String savingFileName;
  /**
   * Number of downloads holding the foreground notification; showForegroundNotification raises it,
   * the terminal handlers lower it, and when it reaches zero or less it is reset to 0, the cache
   * is saved if changed, and foreground is stopped.
   */
  private int activeDownloads;
  /**
   * Set only when AudioCacheSaver reports SAVED for the file this service is saving, to the time
   * that save started, so that changes made while it ran still count as unsaved.
   */
  private long lastSaveTime;
  /**
   * When the save of savingFileName started.
   */
  private long savingStartTime;
  /**
   * Time of the latest item status change or cache load; hasChangedSinceSave compares it with
   * lastSaveTime.
   */
  private long lastChangeTime;
  /**
   * Keys that are queued or downloading; it is created on first add and set back to null whenever
   * it empties, so a null set means no pending downloads.
   */
  private Set<String> pendingDownloads;
  private StatusListener externalStatusListener;
  private AudioCacheMap.DeleteListener cacheDeleteListener;
  /**
   * Forwards each status change of the current map as a local broadcast and then to the external
   * listener.
   */
  private StatusListener cacheStatusListener;
  AudioCacheMap currentCache;

  /**
   * Builds both listeners and a first map; the map gets no status listener here because
   * cacheStatusListener is assigned after it, so onCreate attaches the listener.
   */
  public AudioCacheService()
    {
    cacheDeleteListener = new AudioCacheMap.DeleteListener()
      {
      @Override
      public void onDeleted(String uri, String path, boolean result)
        {
        // result reports whether the map's own file deletion succeeded; a failure becomes an error
        // broadcast naming the path.
        if(result)
          {
          broadcastDeleted(uri, path);
          }
        else
          {
          broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
          }
        }
      };

    // 1024 from getDefaultCacheSize is the size passed to every map this service creates.
    currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
    cacheStatusListener = new StatusListener()
      {
      @Override
      public void onStatusChanged(String uri, CacheItem.CacheStatus status)
        {
        // Stamping the time here makes hasChangedSinceSave true after any item update, so
        // saveCurrentCache and ONLY_IF_CHANGED saves will then write.
        lastChangeTime = System.currentTimeMillis();

        Intent broadcast = new Intent();
        broadcast.setAction("com.cynelia.abdurrahmanassudaisoffline.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.STATUS", status.name());
        broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcast);

        if(externalStatusListener != null)
          {
          externalStatusListener.onStatusChanged(uri, status);
          }
        }
      };
    }

  /**
   * Stores a true flag under the key "notfound_" plus the file name in the private
   * "AudioCacheService" preferences; a null or empty name writes nothing, and apply() commits
   * asynchronously.
   */
  private static void markNotFound(Context ctx, String filename)
    {
    if(filename != null && filename.length() > 0)
      {
      SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if(prefs != null)
        {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null)
          {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
          }
        }
      }
    }

  static int getDefaultCacheSize()
    {
    return 1024;
    }

  /**
   * Ignores null or empty names; a null cache removes the entry instead of storing it, so
   * registerCache(name, null) unregisters a file.
   */
  public static void registerCache(String filename, AudioCacheMap cache)
    {
    if(filename != null && filename.length() > 0)
      {
      if(caches == null)
        {
        caches = new ConcurrentHashMap<>();
        }

      if(cache != null)
        {
        caches.put(filename, cache);
        }
      else
        {
        caches.remove(filename);
        }
      }
    }

  /**
   * Each call counts one more active download and re-posts the same notification id as the
   * foreground notification, so concurrent downloads share a single notification.
   */
  private void showForegroundNotification(Notification notification)
    {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
    }

  @Override
  public IBinder onBind(Intent intent)
    {
    // Each bind gets a new ServiceBinder wrapping this service instance.
    return new ServiceBinder<>(this);
    }

  @Override
  public void onCreate()
    {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26; the "audio_cache" id created here is the one
    // the builder in getNotificationBuilder uses, at low importance and hidden on the lock screen.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
      String descr = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel = new NotificationChannel("audio_cache", descr, NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
      }

    // Replaces a missing map or the shared EMPTY placeholder so that the rest of the service
    // always has a real map to write to.
    if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
      {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
      }

    currentCache.statusListener = cacheStatusListener;

    // Each receiver is registered only while its field is null, and onDestroy nulls it after
    // unregistering, so the pairs stay balanced; being local, these receivers only hear broadcasts
    // sent in this process.
    if(downloaderReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.cynelia.abdurrahmanassudaisoffline.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.cynelia.abdurrahmanassudaisoffline.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.cynelia.abdurrahmanassudaisoffline.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.cynelia.abdurrahmanassudaisoffline.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.cynelia.abdurrahmanassudaisoffline.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, filter);
      }

    if(saverReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.cynelia.abdurrahmanassudaisoffline.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.cynelia.abdurrahmanassudaisoffline.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.cynelia.abdurrahmanassudaisoffline.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, filter);
      // No save is in flight for a freshly registered saver receiver.
      savingFileName = "";
      }

    if(loaderReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.cynelia.abdurrahmanassudaisoffline.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.cynelia.abdurrahmanassudaisoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.cynelia.abdurrahmanassudaisoffline.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.cynelia.abdurrahmanassudaisoffline.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFileName = "";
      }

    if(updaterReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.cynelia.abdurrahmanassudaisoffline.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.cynelia.abdurrahmanassudaisoffline.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.cynelia.abdurrahmanassudaisoffline.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }

  @Override
  public void onDestroy()
    {
    // Receivers are unregistered first so that no late worker broadcast reaches a cache that is
    // being torn down.
    if(downloaderReceiver != null)
      {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
      }

    if(saverReceiver != null)
      {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
      }

    if(loaderReceiver != null)
      {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
      }

    if(updaterReceiver != null)
      {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
      }

    // Starts a save only if something changed since the last confirmed save; startSaver also
    // registers the map under currentFileName, so it stays reachable through getCache after
    // currentCache is cleared below.
    saveCurrentCache();

    if(currentCache != null)
      {
      // Detaching both listeners stops a map that may remain in the static registry from calling
      // back into this destroyed service.
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
      }

    currentCache = null;

    super.onDestroy();
    }

  @Override
  public void onTaskRemoved(Intent rootIntent)
    {
    super.onTaskRemoved(rootIntent);
    }

  @Override
  public void onLowMemory()
    {
    super.onLowMemory();
    }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
    {
    // Dispatches on the action string; each branch does its work in place, and START_NOT_STICKY
    // keeps the system from restarting the service on its own after it is killed.
    String action = intent.getAction();
    if(action.equals("com.cynelia.abdurrahmanassudaisoffline.AudioCache.action.START"))
      {
      // nothing special to do here
      }
    else if(action.equals("com.cynelia.abdurrahmanassudaisoffline.AudioCache.action.SAVE_CACHE"))
      {
      String filename = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME");
      // A missing name falls back to the active file; if both are empty, startSaver ignores the
      // request.
      if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        {
        filename = currentFileName;
        }

      // With ONLY_IF_CHANGED the save is skipped unless a status changed after the last confirmed
      // save started.
      boolean onlyIfChanged = intent.getBooleanExtra("com.cynelia.abdurrahmanassudaisoffline.extra.ONLY_IF_CHANGED", false);
      if(!onlyIfChanged || hasChangedSinceSave())
        {
        saveCache(filename);
        }
      }
    else if(action.equals("com.cynelia.abdurrahmanassudaisoffline.AudioCache.action.LOAD_CACHE"))
      {
      // The same name fallback as SAVE_CACHE; loadCache ignores a null or empty result.
      String filename = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME");
      if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        {
        filename = currentFileName;
        }

      loadCache(filename);
      }
    else if(action.equals("com.cynelia.abdurrahmanassudaisoffline.AudioCache.action.SET_ITEM"))
      {
      // nothing to do here
      }
    else if(action.equals("com.cynelia.abdurrahmanassudaisoffline.AudioCache.action.DOWNLOAD"))
      {
      // intent starts FileDownloader
      String uri = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI");
      // OVERWRITE forces a new download even when the file is cached; the autoplay PendingIntent
      // is passed through to the downloader and fired when DOWNLOADED comes back.
      boolean isOverwrite = intent.getBooleanExtra("com.cynelia.abdurrahmanassudaisoffline.extra.OVERWRITE", false);
      boolean isAutoplay = intent.getBooleanExtra("com.cynelia.abdurrahmanassudaisoffline.extra.AUTOPLAY", false);
      PendingIntent autoplay = intent.getParcelableExtra("com.cynelia.abdurrahmanassudaisoffline.extra.AUTOPLAY_INTENT");
      download(uri, isOverwrite, isAutoplay, autoplay);
      }
    else if(action.equals("com.cynelia.abdurrahmanassudaisoffline.AudioCache.action.DELETE"))
      {
      String uri = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI");
      deleteItem(uri);
      }

    return START_NOT_STICKY;
    }

  @Override
  public boolean onUnbind(Intent intent)
    {
    // Returning true asks Android to call onRebind when clients bind again after all have unbound.
    return true;
    }

  final void saveCache(String filename)
    {
    // Always saves the current map under the given name, whether or not anything changed.
    startSaver(filename, currentCache);
    }

  /**
   * These item setters do nothing once currentCache is null, as it is after onDestroy.
   */
  public final void setItemStatus(String uri, CacheItem.CacheStatus status)
    {
    if(currentCache != null)
      {
      currentCache.setStatus(uri, status);
      }
    }

  public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status)
    {
    if(currentCache != null)
      {
      currentCache.setSizeAndStatus(uri, size, status);
      }
    }

  public final void setItemSize(String uri, int size)
    {
    if(currentCache != null)
      {
      currentCache.setSize(uri, size);
      }
    }

  /**
   * Each broadcast helper adds CATEGORY_DEFAULT, just as the filters in this service do, and sends
   * the intent only within the process through LocalBroadcastManager.
   */
  final void broadcastLoaded(String filename)
    {
    Intent broadcast = new Intent();
    broadcast.setAction("com.cynelia.abdurrahmanassudaisoffline.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
    }

  final void broadcastCancelled(String filename)
    {
    Intent broadcast = new Intent();
    broadcast.setAction("com.cynelia.abdurrahmanassudaisoffline.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
    }

  /**
   * Error not tied to one item: the FILE extra is "" and no message is added; it is used for saver
   * and loader failures and for downloader errors that carry no text.
   */
  final void broadcastError()
    {
    Intent broadcast = new Intent();
    broadcast.setAction("com.cynelia.abdurrahmanassudaisoffline.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILE", "");
    broadcastManager.sendBroadcast(broadcast);
    }

  final void broadcastErrorMessage(String uri, String message)
    {
    Intent broadcast = new Intent();
    broadcast.setAction("com.cynelia.abdurrahmanassudaisoffline.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.ERROR_MESSAGE", message);
    broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILE", uri);
    broadcastManager.sendBroadcast(broadcast);
    }

  /**
   * Sent when download finds the item cached and its file present, so no downloader is started.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
    Intent broadcast = new Intent();
    broadcast.setAction("com.cynelia.abdurrahmanassudaisoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcast);
    }

  final void broadcastDownloaded(String fromUri, String toPath)
    {
    Intent broadcast = new Intent();
    broadcast.setAction("com.cynelia.abdurrahmanassudaisoffline.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcast);
    }

  final void broadcastDeleted(String fromUri, String toPath)
    {
    Intent broadcast = new Intent();
    broadcast.setAction("com.cynelia.abdurrahmanassudaisoffline.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcast);
    }

  private boolean hasChangedSinceSave()
    {
    // lastSaveTime holds the start time of the last confirmed save, so edits made during a save
    // stay unsaved: a save starts at t=100, a status changes at t=150 and SAVED arrives at t=200,
    // which leaves 150 > 100, so this returns true; both fields start at 0, so before any change
    // it returns false.
    return lastChangeTime > lastSaveTime;
    }

  private NotificationCompat.Builder getNotificationBuilder()
    {
    // Built once and reused; setContentText and setProgress change this shared builder, so each
    // later build carries the last values that were set.
    if(notificationBuilder == null)
      {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
      }
    return notificationBuilder;
    }

  private void addPendingDownload(String key)
    {
    if(pendingDownloads == null)
      {
      pendingDownloads = new ArraySet<>();
      }
    // An ArraySet holds a key once, so a DOWNLOADING broadcast for an already queued key changes
    // nothing.
    pendingDownloads.add(key);
    }

  final boolean isPendingDownload(String key)
    {
    // False when the set is null (nothing pending) or the key is null.
    return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

  final void activateCache(String filename, boolean doMerge)
    {
    // With no registered map, a new empty map becomes current, is registered and a load is
    // requested; otherwise the registered map is rewired to this service's listeners and becomes
    // current, after mergeInto is called with the previous map when doMerge is set and the two
    // differ.
    AudioCacheMap cache = getCache(filename);
    if(cache == null)
      {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
      currentCache.statusListener = cacheStatusListener;
      registerCache(filename, currentCache);
      loadCache(filename);
      }
    else
      {
      cache.deleteListener = cacheDeleteListener;
      cache.statusListener = cacheStatusListener;
      if(doMerge && currentCache != null && cache != currentCache)
        {
        cache.mergeInto(currentCache);
        }
      currentCache = cache;
      }

    // The active file name changes in both branches.
    currentFileName = filename;
    }

  public static AudioCacheMap getCache(String filename)
    {
    // Returns null for an empty name or before any cache has been registered.
    if(filename != null && filename.length() > 0)
      {
      if(caches != null)
        {
        return caches.get(filename);
        }
      }
    return null;
    }

  private void startSaver(String filename, AudioCacheMap cache)
    {
    // The intent carries only the file name, so the map is first put in the static registry under
    // that name; the saver is started with ContextCompat.startForegroundService, which uses
    // startForegroundService on API 26+.
    if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName))
      {
      Intent startSaverIntent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, cache);
      startSaverIntent.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME", filename);

      savingFileName = filename;
      savingStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, startSaverIntent);
      }
    }

  final void loadCache(String filename)
    {
    if(filename != null && filename.length() > 0)
      {
      // A repeat request for the file already loading is dropped; other names replace
      // loadingFileName and start another loader with plain startService.
      if(!filename.equals(loadingFileName))
        {
        Intent startLoaderIntent = new Intent(this, AudioCacheLoader.class);
        startLoaderIntent.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME", filename);

        loadingFileName = filename;
        startService(startLoaderIntent);

        if(filename.equals(pendingLoadFileName))
          {
          // this is the one we were waiting for
          pendingLoadFileName = "";
          }
        }
      }
    }

  private void saveCurrentCache()
    {
    // Starts a save under currentFileName only when a change came after the last confirmed save
    // started; with an empty currentFileName startSaver does nothing.
    if(hasChangedSinceSave())
      {
      startSaver(currentFileName, currentCache);
      }
    }

  public final boolean downloadItem(String uri)
    {
    // Plain download: no overwrite and no autoplay.
    return download(uri, false, false, null);
    }

  public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
    // Returns true when the download was queued, is already pending, or the item is already
    // cached; false when there is no map, the key is empty, or DownloadPolicy refuses.
    if(isPendingDownload(key))
      {
      // already queued or downloading, do nothing
      return true;
      }

    if(currentCache != null && key != null && key.length() > 0)
      {
      // Downloads when overwrite is requested, the item is not marked cached, or it is marked
      // cached but its file is missing on disk.
      if(overwrite || !currentCache.isCached(key) || !(new File(currentCache.getPath(key)).exists()))
        {
        if(DownloadPolicy.isAllowed())
          {
          // The item is marked QUEUED and given a temporary path inside the cache directory, which
          // is created if needed, and the downloader writes to that path.
          currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);
          new File(currentCache.getDirectory()).mkdirs();
          String path = currentCache.createTempPath(key);
          currentCache.setPath(key, path);
          Intent startDownloader = new Intent(this, FileDownloader.class);
          startDownloader.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI", key);
          startDownloader.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TO_PATH", currentCache.getPath(key));
          startDownloader.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.ACCEPT_HEADER", "audio/*");
          startDownloader.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.AUTOPLAY", autoplay);
          // The active file name is stamped on the request so that results can be routed to
          // AudioCacheUpdater if another cache becomes active before the download finishes.
          startDownloader.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
          startDownloader.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TIMESTAMP", System.currentTimeMillis());
          if(autoplayIntent != null)
            {
            startDownloader.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

          // The downloader is always passed OVERWRITE false, whatever this call's overwrite
          // argument was.
          startDownloader.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.OVERWRITE", false);

          ArrayList<String> unacceptableTypes = new ArrayList<>();
          unacceptableTypes.add("text/html");
          startDownloader.putStringArrayListExtra("com.cynelia.abdurrahmanassudaisoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
          // Shown and counted only here, where a download starts.
          showForegroundNotification(getNotificationBuilder().setContentText("").build());
          startService(startDownloader);
          // Added after the service starts, so a second call for this key returns true early until
          // a terminal broadcast removes it.
          addPendingDownload(key);
          return true;
          }
        }
      else
        {
        // Already cached with the file present: the item is set back to READY and ALREADY_IN_CACHE
        // is sent instead of downloading.
        String filePath = currentCache.getPath(key);
        currentCache.setStatus(key, CacheItem.CacheStatus.READY);
        broadcastAlreadyInCache(key, filePath);
        return true;
        }
      }

    return false;
    }

  public final boolean deleteItem(final String key)
    {
    // Returns true whenever the item is marked cached and policy allows, even if its path is empty
    // or the later async delete fails; false otherwise.
    if(currentCache != null && key != null && key.length() > 0)
      {
      if(DownloadPolicy.isAllowed())
        {
        if(currentCache.isCached(key))
          {
          final String filePath = currentCache.getPath(key);
          if(filePath != null && filePath.length() > 0)
            {
            File file = new File(filePath);
            if(file.exists())
              {
              // The callback captures this map, so the result updates the map that owned the file
              // even if currentCache is replaced before deletion finishes.
              final AudioCacheMap cache = currentCache;
              CacheFileDeleter deleter = new CacheFileDeleter(new CacheFileDeleter.DeleteCallback()
                {
                @Override
                public void onDeleted(boolean result)
                  {
                  if(result)
                    {
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastDeleted(key, filePath);
                    }
                  else
                    {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                    }
                  }
                });
              // Deletion runs asynchronously; status and broadcasts change only in the callback.
              deleter.execute(filePath);
              }
            else
              {
              // the file isn't there, which is what we wanted, so just update the cache
              currentCache.setCached(key, false);
              currentCache.setStatus(key, CacheItem.CacheStatus.READY);
              }
            }

          return true;
          }
        }
      }

    return false;
    }

  /**
   * These lookups fall back to "", CacheItem.empty() or false when there is no current map.
   */
  public final String getCacheDirectory()
    {
    if(currentCache != null)
      {
      return currentCache.getDirectory();
      }
    return "";
    }

  public final CacheItem getItem(String key)
    {
    if(currentCache != null)
      {
      return currentCache.getItem(key);
      }
    return CacheItem.empty();
    }

  public final boolean hasItem(String key)
    {
    if(currentCache != null)
      {
      return currentCache.hasItem(key);
      }
    return false;
    }

  public final boolean isItemCached(String key)
    {
    if(currentCache != null)
      {
      return currentCache.isCached(key);
      }
    return false;
    }

  public final String getItemPath(String key)
    {
    if(currentCache != null)
      {
      return currentCache.getPath(key);
      }
    return "";
    }

  public final String getItemKey(String path)
    {
    if(currentCache != null)
      {
      return currentCache.getKey(path);
      }
    return "";
    }

  /**
   * Also told of every status change of the current cache; null stops it.
   */
  public final void setStatusListener(StatusListener listener)
    {
    externalStatusListener = listener;
    }

  public final void setItemFlag(String key, boolean cached)
    {
    if(currentCache != null)
      {
      currentCache.setCached(key, cached);
      }
    }

  /**
   * Handles downloader results; each action has its own if block, and a result counts only if its
   * cache file name equals currentFileName or the current map already holds the uri.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.AUDIO_CACHE_FILENAME");
      // AUDIO_CACHE_FILENAME was set in download from currentFileName at request time, so this
      // becomes false after the active cache has changed.
      boolean isForCurrentCache = filename != null && filename.equals(currentFileName);

      if("com.cynelia.abdurrahmanassudaisoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
        String uri = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI");
        if(uri != null && uri.length() > 0)
          {
          if(isForCurrentCache || currentCache.hasItem(uri))
            {
            String path = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TO_PATH");

            currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
            // Re-adding the key keeps it tracked as pending until a terminal result arrives.
            addPendingDownload(uri);

            Intent broadcast = new Intent();
            broadcast.setAction("com.cynelia.abdurrahmanassudaisoffline.AudioCache.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI", uri);
            broadcast.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(broadcast);
            }
          }
        }

      if("com.cynelia.abdurrahmanassudaisoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
        String uri = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI");
        if(uri != null && uri.length() > 0)
          {
          if(isForCurrentCache || currentCache.hasItem(uri))
            {
            String path = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TO_PATH");

            currentCache.setCached(uri, true);
            currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.cynelia.abdurrahmanassudaisoffline.extra.AUTOPLAY", false);
            if(autoplay)
              {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.abdurrahmanassudaisoffline.extra.AUTOPLAY_INTENT");
              if(autoplayIntent != null)
                {
                try
                  {
                  autoplayIntent.send();
                  }
                  catch(PendingIntent.CanceledException e)
                  {
                  }
                }
              }

            // A result for the current file counts as pending even if its key is not in the set,
            // so the counter is still lowered for it.
            boolean wasPending = isForCurrentCache || isPendingDownload(uri);
            if(wasPending && pendingDownloads != null)
              {
              pendingDownloads.remove(uri);
              if(pendingDownloads.isEmpty())
                {
                pendingDownloads = null;
                }
              }
            broadcastDownloaded(uri, path);
            if(wasPending)
              {
              activeDownloads--;
              // When the last active download ends, the counter is clamped at 0, the cache is
              // saved if changed, and the notification is removed with the foreground state.
              if(activeDownloads <= 0)
                {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
                }
              }
            }

          // A download made for another cache file is handed to AudioCacheUpdater with its
          // original extras plus the file, key and path; this runs even when the current map also
          // holds the uri, and the updater's answer reaches AudioCacheUpdaterReceiver.
          if(!isForCurrentCache)
            {
            String path = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TO_PATH");
            if(filename != null && !filename.isEmpty() && path != null && !path.isEmpty())
              {
              Intent updateIntent = new Intent("com.cynelia.abdurrahmanassudaisoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              updateIntent.putExtras(intent.getExtras());
              updateIntent.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.AUDIO_CACHE_FILENAME", filename);
              updateIntent.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.KEY", uri);
              updateIntent.putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
              }
            }
          }
        }

      if("com.cynelia.abdurrahmanassudaisoffline.FileDownloader.broadcast.PROGRESS".equals(action))
        {
        String uri = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI");
        if(uri != null && uri.length() > 0)
          {
          if(isForCurrentCache || currentCache.hasItem(uri))
            {
            long bytesDownloaded = intent.getLongExtra("com.cynelia.abdurrahmanassudaisoffline.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TOTAL_BYTES", 0);

            String path = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TO_PATH");
            String name = "";
            if(path != null)
              {
              // Keeps only the last path segment for display: "/a/b/x.mp3" becomes "x.mp3", and a
              // path with no '/' or '\\' is shown whole.
              int slashPos = path.lastIndexOf('/');
              if(slashPos < 0)
                {
                slashPos = path.lastIndexOf('\\');
                }
              if(slashPos >= 0)
                {
                name = path.substring(slashPos + 1);
                }
              else
                {
                name = path;
                }
              }
            // Byte counts are cast to int for setProgress; reusing the notification id updates the
            // foreground notification in place.
            Notification n = getNotificationBuilder().setContentText(name).setProgress((int)totalBytes, (int)bytesDownloaded, false).build();
            notificationManager.notify(R.id.audio_download_notification, n);
            }
          }
        }

      if("com.cynelia.abdurrahmanassudaisoffline.FileDownloader.broadcast.CANCELLED".equals(action))
        {
        String uri = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI");
        if(uri != null && uri.length() > 0)
          {
          if(isForCurrentCache || currentCache.hasItem(uri))
            {
            // The status listener already broadcasts this status change, so cancelling sends no
            // broadcast of its own; the counter bookkeeping matches DOWNLOADED.
            currentCache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

            boolean wasPending = isForCurrentCache || isPendingDownload(uri);
            if(wasPending && pendingDownloads != null)
              {
              pendingDownloads.remove(uri);
              if(pendingDownloads.isEmpty())
                {
                pendingDownloads = null;
                }
              }
            if(wasPending)
              {
              activeDownloads--;
              if(activeDownloads <= 0)
                {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
                }
              }
            }
          }
        }

      if("com.cynelia.abdurrahmanassudaisoffline.FileDownloader.broadcast.ERROR".equals(action))
        {
        String uri = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI");
        if(uri != null && uri.length() > 0)
          {
          if(isForCurrentCache || currentCache.hasItem(uri))
            {
            currentCache.setStatus(uri, CacheItem.CacheStatus.ERROR);

            // Sends the downloader's message when one is present, otherwise the generic error with
            // an empty FILE.
            String errorMsg = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.ERROR_MESSAGE");
            if(errorMsg != null && errorMsg.length() > 0)
              {
              broadcastErrorMessage(uri, errorMsg);
              }
            else
              {
              broadcastError();
              }

            boolean wasPending = isForCurrentCache || isPendingDownload(uri);
            if(wasPending && pendingDownloads != null)
              {
              pendingDownloads.remove(uri);
              if(pendingDownloads.isEmpty())
                {
                pendingDownloads = null;
                }
              }
            if(wasPending)
              {
              activeDownloads--;
              if(activeDownloads <= 0)
                {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
                }
              }
            }
          }
        }
      }
    }

  /**
   * Only outcomes for savingFileName are acted on; all three clear it and start any waiting load,
   * but only SAVED moves lastSaveTime forward.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      if("com.cynelia.abdurrahmanassudaisoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
        String filename = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME");
        if(filename != null && filename.equals(savingFileName))
          {
          // Uses the save's start time rather than now; see hasChangedSinceSave.
          lastSaveTime = savingStartTime;
          broadcastManager.sendBroadcast(new Intent("com.cynelia.abdurrahmanassudaisoffline.AudioCache.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME", filename));
          savingFileName = "";
          if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
            {
            // savingFileName is already cleared here, and loadCache itself clears
            // pendingLoadFileName when it starts that name.
            loadCache(pendingLoadFileName);
            pendingLoadFileName = "";
            }
          }
        }
      else if("com.cynelia.abdurrahmanassudaisoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
        String filename = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME");
        if(filename != null && filename.equals(savingFileName))
          {
          broadcastCancelled(filename);
          savingFileName = "";
          if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
            {
            loadCache(pendingLoadFileName);
            pendingLoadFileName = "";
            }
          }
        }
      else if("com.cynelia.abdurrahmanassudaisoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
        String filename = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME");
        if(filename != null && filename.equals(savingFileName))
          {
          broadcastError();
          savingFileName = "";
          if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
            {
            loadCache(pendingLoadFileName);
            pendingLoadFileName = "";
            }
          }
        }
      }
    }

  public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      if("com.cynelia.abdurrahmanassudaisoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
        String filename = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME");
        if(filename != null && filename.length() > 0)
          {
          // MERGE_AND_DELETE marks a loaded file whose map is to be merged into the active one and
          // whose file is then deleted; other loads only count when they are for the active file.
          boolean doMerge = intent.getBooleanExtra("com.cynelia.abdurrahmanassudaisoffline.extra.MERGE_AND_DELETE", false);
          if(doMerge)
            {
            if(!filename.equals(currentFileName))
              {
              // The loaded map is taken from the registry; if nothing is registered under that
              // name, the merge does nothing.
              AudioCacheMap cache = getCache(filename);
              if(cache != null)
                {
                cache.deleteListener = cacheDeleteListener;
                cache.statusListener = cacheStatusListener;
                if(cache != currentCache && currentCache != null)
                  {
                  cache.mergeInto(currentCache);
                  }
                currentCache = cache;
                // The merged map is registered under the active file name, so currentFileName
                // stays unchanged and the merged file's own entry is removed below.
                registerCache(currentFileName, currentCache);

                // the merged file is no longer needed
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if(file.exists())
                  {
                  CacheFileDeleter deleter = new CacheFileDeleter(new CacheFileDeleter.DeleteCallback()
                    {
                    @Override
                    public void onDeleted(boolean result)
                      {
                      }
                    });
                  deleter.execute(path);
                  }

                markNotFound(AudioCacheService.this, filename);
                if(caches != null)
                  {
                  caches.remove(filename);
                  }
                // Bumping the change time makes the next saveCurrentCache write the merged
                // contents.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                }
              }
            }
          else if(filename.equals(currentFileName))
            {
            // loadingFileName still equals this name while activateCache runs, so if no map is
            // registered, its loadCache call is skipped instead of starting the same load again;
            // clearing it afterwards allows later loads.
            activateCache(filename, true);
            if(filename.equals(pendingLoadFileName))
              {
              pendingLoadFileName = "";
              }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFileName = "";
            }
          }
        }
      else if("com.cynelia.abdurrahmanassudaisoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
        {
        String filename = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME");
        // For merge loads, a missing file is only recorded; for a normal load of the in-flight
        // file, an error is broadcast and the load slot is freed.
        if(intent.getBooleanExtra("com.cynelia.abdurrahmanassudaisoffline.extra.MERGE_AND_DELETE", false))
          {
          markNotFound(AudioCacheService.this, filename);
          }
        else if(filename != null && filename.equals(loadingFileName))
          {
          broadcastError();
          loadingFileName = "";
          }
        }
      else if("com.cynelia.abdurrahmanassudaisoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
        String filename = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME");
        if(filename != null && filename.equals(loadingFileName))
          {
          broadcastCancelled(filename);
          loadingFileName = "";
          }
        }
      else if("com.cynelia.abdurrahmanassudaisoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
        String filename = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FILENAME");
        // Errors from merge loads are ignored; only the in-flight normal load reports an error.
        if(!intent.getBooleanExtra("com.cynelia.abdurrahmanassudaisoffline.extra.MERGE_AND_DELETE", false))
          {
          if(filename != null && filename.equals(loadingFileName))
            {
            broadcastError();
            loadingFileName = "";
            }
          }
        }
      }
    }

  /**
   * Handles AudioCacheUpdater's answers for downloads made under another cache file, keyed by KEY
   * rather than FROM_URI.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      if("com.cynelia.abdurrahmanassudaisoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
        {
        String uri = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.KEY");
        if(uri != null && uri.length() > 0)
          {
          String path = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.cynelia.abdurrahmanassudaisoffline.extra.AUTOPLAY", false);
          // The autoplay intent arrives here because the updater request was built from the
          // downloader's full extras.
          if(autoplay)
            {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.abdurrahmanassudaisoffline.extra.AUTOPLAY_INTENT");
            if(autoplayIntent != null)
              {
              try
                {
                autoplayIntent.send();
                }
                catch(PendingIntent.CanceledException e)
                {
                }
              }
            }

          // A key still pending was not settled by FileDownloaderReceiver, which happens when the
          // current map lacked the uri, so it is removed and the counter lowered here; otherwise
          // only DOWNLOADED is broadcast.
          if(isPendingDownload(uri))
            {
            if(pendingDownloads != null)
              {
              pendingDownloads.remove(uri);
              if(pendingDownloads.isEmpty())
                {
                pendingDownloads = null;
                }
              }
            broadcastDownloaded(uri, path);
            activeDownloads--;
            if(activeDownloads <= 0)
              {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
              }
            }
          else
            {
            broadcastDownloaded(uri, path);
            }
          }
        }
      else if("com.cynelia.abdurrahmanassudaisoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
        {
        String uri = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.KEY");
        // Cancelled and failed updates lower the counter only for keys still pending and send no
        // broadcast of their own.
        if(uri != null && uri.length() > 0 && isPendingDownload(uri))
          {
          if(pendingDownloads != null)
            {
            pendingDownloads.remove(uri);
            if(pendingDownloads.isEmpty())
              {
              pendingDownloads = null;
              }
            }
          activeDownloads--;
          if(activeDownloads <= 0)
            {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
            }
          }
        }
      else if("com.cynelia.abdurrahmanassudaisoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
        {
        String uri = intent.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.KEY");
        if(uri != null && uri.length() > 0 && isPendingDownload(uri))
          {
          if(pendingDownloads != null)
            {
            pendingDownloads.remove(uri);
            if(pendingDownloads.isEmpty())
              {
              pendingDownloads = null;
              }
            }
          activeDownloads--;
          if(activeDownloads <= 0)
            {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
            }
          }
        }
      }
    }
  }
