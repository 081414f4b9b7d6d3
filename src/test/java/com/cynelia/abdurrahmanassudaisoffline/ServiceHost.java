/*
 * Stands in for the platform's service host around AudioCacheService and any service it starts.
 * open resets static state and records every matching broadcast into broadcasts. deliver and
 * service keep one ServiceController per class and feed it intents with rising start ids. settle
 * loops over the main looper, the AsyncTask pool and Robolectric's queue of started services until
 * all are quiet. Call open before delivering, or early broadcasts are lost.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start. Android hosts the app's services; here Robolectric does, and it only records a
 * started service, so this class does the rest of the host's part: it creates each service that
 * is asked to start, hands it its intent, destroys a service that stopped itself, and runs the
 * app's work until none is left. Tests use it as their host.
 *
 * Not a test: its name matches none of the suite's patterns. Run it with
 * mvn -B -q test -Dtest=ServiceHost -Dintent.1="DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3" -Dintent.2="SAVE_CACHE FILENAME=main"
 * Each intent.N is an AudioCache.action name and its extras as NAME=value, true and false being
 * booleans; it goes to AudioCacheService in that order. Every AudioCache.broadcast is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost
  {
  /**
   * Prepended to action names and extra keys; describe strips it again for printing.
   */
  static final String PREFIX = "com.cynelia.abdurrahmanassudaisoffline.";
  /**
   * Each name becomes the action PREFIX + "AudioCache.broadcast." + name; a broadcast with any
   * other name is never recorded.
   */
  private static final String[] BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"};
  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Keyed by class, so a second intent for the same class reaches the same instance until it is
   * stopped or stops itself.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private boolean print;
  /**
   * Raised before each start, so the first delivery gets id 1.
   */
  private int startId;

  /**
   * Starts as a new process would, with no broadcast receivers and no registered caches, mounts
   * external storage and listens to the app's broadcasts.
   */
  ServiceHost open()
    {
    // These statics outlive a single test in the same JVM; clearing them makes the next
    // getInstance build a fresh manager with no receivers.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    IntentFilter filter = new IntentFilter();
    for(String name : BROADCASTS)
      {
      filter.addAction(PREFIX + "AudioCache.broadcast." + name);
      }
    // Every category of an intent must appear in the filter, so a broadcast carrying
    // CATEGORY_DEFAULT would not match without this.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
      @Override
      public void onReceive(Context context, Intent intent)
        {
        // Kept in arrival order and never cleared here.
        broadcasts.add(intent);
        if(print)
          {
          System.out.println("< " + describe(intent));
          }
        }
      }, filter);
    return this;
    }

  /**
   * The running instance of that service, created first when there is none.
   */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> type)
    {
    ServiceController<T> controller = (ServiceController<T>)services.get(type);
    if(controller == null)
      {
      // create runs onCreate once; later calls return that same instance.
      controller = Robolectric.buildService(type).create();
      services.put(type, controller);
      }
    return controller.get();
    }

  /**
   * Needs an explicit intent, since the class comes from its component; a name not on the
   * classpath throws ClassNotFoundException. Returns the started instance.
   */
  @SuppressWarnings("unchecked")
  <T extends Service> T deliver(Intent intent) throws ClassNotFoundException
    {
    if(print)
      {
      System.out.println("> " + describe(intent));
      }
    T service = service((Class<T>)Class.forName(intent.getComponent().getClassName()));
    ((ServiceController<T>)services.get(service.getClass())).withIntent(intent).startCommand(0, ++startId);
    return service;
    }

  void stop(Class<? extends Service> type)
    {
    // Removed first, so a later service call creates a new instance; an absent type does nothing.
    ServiceController<? extends Service> controller = services.remove(type);
    if(controller != null)
      {
      controller.destroy();
      }
    }

  void settle() throws Exception
    {
    // Ends only on quiet or on the deadline.
    settle(() -> false);
    }

  /**
   * Runs the app's work, starting the services it asks for, until done answers true or nothing
   * is left to run.
   */
  void settle(BooleanSupplier done) throws Exception
    {
    ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
    // Twenty seconds in all, counted across every pass.
    long deadline = System.currentTimeMillis() + 20000;
    // A task being handed to a pool thread is briefly counted nowhere, so quiet must be seen twice.
    int quiet = 0;
    while(true)
      {
      // Runs pending main-thread messages, such as results that tasks post back.
      shadowOf(Looper.getMainLooper()).idle();
      // Iterates over a copy because entries are removed inside the loop.
      for(Class<?> type : new ArrayList<>(services.keySet()))
        {
        if(shadowOf(services.get(type).get()).isStoppedBySelf())
          {
          services.remove(type).destroy();
          }
        }
      Intent started = shadowOf(app).getNextStartedService();
      if(started != null)
        {
        // A newly started service restarts the loop with quiet reset, so its work is waited for
        // too.
        deliver(started);
        quiet = 0;
        continue;
        }
      // Checked only when no start is pending, so an asked-for service is always delivered first.
      if(done.getAsBoolean())
        {
        return;
        }
      // Consecutive quiet passes: no active pool thread, an empty queue and an idle looper. Two
      // such passes 10 ms apart give 1, then 2, and return; any busy pass resets to 0.
      quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
      if(quiet > 1)
        {
        return;
        }
      if(System.currentTimeMillis() > deadline)
        {
        // Fails the test rather than hanging.
        throw new AssertionError("the app's work did not end");
        }
      Thread.sleep(10);
      }
    }

  /**
   * The broadcasts received so far with that AudioCache.broadcast name.
   */
  List<Intent> received(String name)
    {
    // Never null; an empty list when nothing matched.
    List<Intent> found = new ArrayList<>();
    for(Intent intent : broadcasts)
      {
      if(intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name))
        {
        found.add(intent);
        }
      }
    return found;
    }

  static String describe(Intent intent)
    {
    // With no action, the component's short class name is used instead.
    StringBuilder text = new StringBuilder(intent.getAction() != null ? intent.getAction().replace(PREFIX, "") : intent.getComponent().getShortClassName());
    if(intent.getExtras() != null)
      {
      for(String key : intent.getExtras().keySet())
        {
        // An extra key PREFIX + "extra.X" prints as X=value.
        text.append(' ').append(key.replace(PREFIX + "extra.", "")).append('=').append(intent.getExtras().get(key));
        }
      }
    return text.toString();
    }

  @Test
  public void run() throws Exception
    {
    // Places public storage in the build output directory.
    ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get("target/external-storage").toAbsolutePath());
    print = true;
    open();
    // Stops at the first missing index, so intent.1 and intent.3 without intent.2 sends only
    // intent.1.
    for(int i = 1; System.getProperty("intent." + i) != null; i++)
      {
      // Words split on whitespace, so a value cannot contain spaces.
      String[] words = System.getProperty("intent." + i).trim().split("\\s+");
      Intent intent = new Intent(PREFIX + "AudioCache.action." + words[0], null, app, AudioCacheService.class);
      for(int w = 1; w < words.length; w++)
        {
        // The limit of 2 keeps any later '=' inside the value; a word with no '=' gets an empty
        // string.
        String[] extra = words[w].split("=", 2);
        String value = extra.length > 1 ? extra[1] : "";
        // Only exact true or false become booleans; numbers stay strings.
        if(value.equals("true") || value.equals("false"))
          {
          intent.putExtra(PREFIX + "extra." + extra[0], Boolean.parseBoolean(value));
          }
        else
          {
          intent.putExtra(PREFIX + "extra." + extra[0], value);
          }
        }
      deliver(intent);
      // Each intent's work ends before the next intent is sent.
      settle();
      }
    }
  }
