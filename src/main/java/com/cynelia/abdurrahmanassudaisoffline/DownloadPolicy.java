/*
 * Only MEDIA_MOUNTED counts, so storage that is removed or mounted read-only disallows both.
 */
package com.cynelia.abdurrahmanassudaisoffline;

import android.os.Environment;

/**
 * Downloads and deletions write to external storage, so they are allowed only while it is mounted
 * for writing.
 */
public class DownloadPolicy
  {
  public static boolean isAllowed()
    {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
  }
