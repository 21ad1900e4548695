/*
 * Supplies the elapsed-realtime clock, which counts through deep sleep, and the no-backup files
 * directory path.
 */
package com.solsalix.safe

import android.content.Context
import android.os.SystemClock

object SafePlatformClock {
  fun sessionMilliseconds(): Long = SystemClock.elapsedRealtime()

  fun privateParent(context: Context): String = context.noBackupFilesDir.absolutePath
}
