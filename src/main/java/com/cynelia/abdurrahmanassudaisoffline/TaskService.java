/*
 * Drives the background work of its subclasses. onStartCommand wraps each start intent in a Task,
 * and the executor runs run off the main thread. onPostExecute then sends the answer and stops the
 * service once tasks is empty. The tasks set is touched only from main-thread callbacks, so it
 * needs no lock.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Base of the services that AudioCacheService starts for its work. Each start runs one task off
 * the main thread. Every broadcast is local, has the action
 * "com.cynelia.abdurrahmanassudaisoffline.<class name>.broadcast.<name>" and carries the start
 * intent's extras back. A task still running when the service is destroyed is cancelled and
 * reported as CANCELLED. A start enters the foreground with a quiet notification on the
 * "audio_cache" channel where a notification id is given; the service leaves the foreground and
 * stops when no task is left.
 */
abstract class TaskService extends Service
  {
  private final Set<Task> tasks = new HashSet<>();
  /**
   * The id of the notification with which a start enters the foreground; 0 for none.
   */
  private final int foregroundId;

  TaskService(int foregroundId)
    {
    this.foregroundId = foregroundId;
    }

  /**
   * Runs off the main thread and answers the broadcast that ends the task, made by result.
   */
  abstract Intent run(Intent start, Task task);

  Executor getExecutor()
    {
    // SERIAL_EXECUTOR is process-wide, so loader, saver and updater tasks run one at a time in
    // start order, even across services.
    return AsyncTask.SERIAL_EXECUTOR;
    }

  final Intent result(String name, Intent start)
    {
    Intent broadcast = new Intent("com.cynelia.abdurrahmanassudaisoffline." + getClass().getSimpleName() + ".broadcast." + name);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying the start extras lets a receiver match an answer to its request, for example by
    // FILENAME or FROM_URI.
    if(start.getExtras() != null)
      {
      broadcast.putExtras(start.getExtras());
      }
    return broadcast;
    }

  /**
   * FileDownloader calls this from its worker thread for DOWNLOADING and PROGRESS.
   */
  final void send(Intent broadcast)
    {
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
    {
    if(foregroundId != 0)
      {
      Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_saving))
          .setSmallIcon(android.R.drawable.stat_notify_sync)
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .build();
      // Each start calls startForeground again with the same id, which replaces the one
      // notification.
      startForeground(foregroundId, notification);
      }

    Task task = new Task(intent);
    tasks.add(task);
    task.executeOnExecutor(getExecutor());
    // START_NOT_STICKY means a killed service is not recreated unless starts are pending.
    return START_NOT_STICKY;
    }

  @Override
  public IBinder onBind(Intent intent)
    {
    return null;
    }

  @Override
  public void onDestroy()
    {
    // AsyncTask calls onCancelled instead of onPostExecute for these tasks, so they are reported
    // and cleared here instead.
    for(Task task : tasks)
      {
      task.cancel(true);
      send(result("CANCELLED", task.start));
      }
    tasks.clear();
    super.onDestroy();
    }

  final class Task extends AsyncTask<Void, Void, Intent>
    {
    final Intent start;

    Task(Intent start)
      {
      this.start = start;
      }

    @Override
    protected Intent doInBackground(Void... none)
      {
      return run(start, this);
      }

    @Override
    protected void onPostExecute(Intent broadcast)
      {
      tasks.remove(this);
      send(broadcast);
      // This and onStartCommand both run on the main thread, so any start already delivered has
      // added its task before this check.
      if(tasks.isEmpty())
        {
        stopForeground(true);
        stopSelf();
        }
      }
    }
  }
