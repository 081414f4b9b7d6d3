/*
 * Runs each download as a TaskService task on the shared thread pool, with no foreground
 * notification of its own. It opens the connection and rejects a non-2xx status or a refused type.
 * It then streams the body into the file, broadcasting progress, and removes the partial file on
 * cancellation or an I/O failure.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Broadcasts DOWNLOADING when it starts, PROGRESS as
 * bytes arrive, then DOWNLOADED, or ERROR with ERROR_MESSAGE: an HTTP error status, a refused
 * Content-Type (UNACCEPTABLE_MIME_TYPES) or a failed read or write.
 */
public class FileDownloader extends TaskService
  {
  public FileDownloader()
    {
    super(0);
    }

  @Override
  Executor getExecutor()
    {
    // The thread pool lets several downloads run at once instead of queueing behind the serial
    // executor the other task services share.
    return AsyncTask.THREAD_POOL_EXECUTOR;
    }

  @Override
  Intent run(Intent start, Task task)
    {
    send(result("DOWNLOADING", start));
    File file = new File(start.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TO_PATH"));
    HttpURLConnection connection = null;
    try
      {
      connection = (HttpURLConnection)new URL(start.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.FROM_URI")).openConnection();
      String accept = start.getStringExtra("com.cynelia.abdurrahmanassudaisoffline.extra.ACCEPT_HEADER");
      if(accept != null)
        {
        connection.setRequestProperty("Accept", accept);
        }

      int status = connection.getResponseCode();
      // Integer division keeps the hundreds digit. Codes 200 to 299 pass; 404 gives 4 and ends as
      // "HTTP 404 Not Found".
      if(status / 100 != 2)
        {
        return error(start, "HTTP " + status + " " + connection.getResponseMessage());
        }

      String type = connection.getContentType();
      ArrayList<String> refused = start.getStringArrayListExtra("com.cynelia.abdurrahmanassudaisoffline.extra.UNACCEPTABLE_MIME_TYPES");
      // Only the lowercased media type is compared: "text/html; charset=utf-8" becomes
      // "text/html". Refused entries must therefore be lowercase with no parameters. The message
      // keeps the full header.
      if(type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
        {
        return error(start, "Unacceptable content type: " + type);
        }

      // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
      long total = connection.getContentLengthLong();
      long done = 0;
      byte[] buffer = new byte[65536];
      try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
        {
        // Stops at the end of the stream or once cancelled. A chunk read after cancellation is not
        // written.
        for(int n = in.read(buffer); n >= 0 && !task.isCancelled(); n = in.read(buffer))
          {
          out.write(buffer, 0, n);
          done += n;
          send(result("PROGRESS", start).putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.PROGRESS_BYTES", done).putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.TOTAL_BYTES", total));
          }
        }
      if(task.isCancelled())
        {
        // onDestroy has reported it as CANCELLED
        file.delete();
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so this null is
        // never broadcast.
        return null;
        }
      return result("DOWNLOADED", start);
      }
      catch(IOException e)
      {
      // MalformedURLException is an IOException too, so a bad FROM_URI lands here.
      file.delete();
      return error(start, e.toString());
      }
      finally
      {
      if(connection != null)
        {
        connection.disconnect();
        }
      }
    }

  private Intent error(Intent start, String message)
    {
    return result("ERROR", start).putExtra("com.cynelia.abdurrahmanassudaisoffline.extra.ERROR_MESSAGE", message);
    }
  }
