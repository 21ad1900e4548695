package com.solsalix.safe

import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.os.SystemClock
import android.os.storage.StorageManager
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Tracks one stage file, fixed by device and inode on the first allocate call; all state assumes a
 * single worker thread.
 */
internal class SafeStorageSpace(context: Context) {
    private val parent = context.applicationContext.noBackupFilesDir
    private val manager = context.applicationContext.getSystemService(StorageManager::class.java)
        ?: throw IllegalStateException("Storage service unavailable")
    private val uuid = manager.getUuidForPath(parent)
    private var firstSnapshot = true
    private var unavailableReserve = 0L
    private var lastAllocation: Long? = null
    private var device: Long? = null
    private var inode: Long? = null
    private var allocatedThrough = 0L
    private var requestedThrough = 0L

    /** Returns total bytes, allocatable bytes and block size of the volume holding [parent]. */
    fun volume(): LongArray {
        workerOnly()
        val stats = StatFs(parent.absolutePath)
        val available = if (firstSnapshot) {
            // Remember how much of the free space the system keeps back from allocation.
            val guaranteed = manager.getAllocatableBytes(uuid)
            // Free space minus allocatable space, e.g. 10 GiB free and 8 GiB allocatable leaves a
            // 2 GiB reserve, subtracted from later free-space readings.
            unavailableReserve = (stats.availableBytes - guaranteed).coerceAtLeast(0L)
            firstSnapshot = false
            guaranteed
        } else {
            // Space already reserved for the stage file beyond what was requested counts as available.
            val unallocated = (stats.availableBytes - unavailableReserve).coerceAtLeast(0L)
            // Capped at the metadata reserve: allocated 120 MiB and requested 100 MiB gives 16
            // MiB, not 20.
            val headroom = (allocatedThrough - requestedThrough).coerceIn(0L, metadataReserve)
            // Throws ArithmeticException on overflow instead of wrapping negative.
            Math.addExact(unallocated, headroom)
        }
        if (available < 0 || stats.blockSizeLong <= 0) throw IOException("Invalid volume facts")
        return longArrayOf(stats.totalBytes, available, stats.blockSizeLong)
    }

    /** Reserves space in the stage file behind [stageFd] up to [through] plus the metadata reserve. */
    fun allocate(stageFd: Int, through: Long) {
        workerOnly()
        require(through >= 0)
        ParcelFileDescriptor.fromFd(stageFd).use { descriptor ->
            val fd = descriptor.fileDescriptor
            val stat = Os.fstat(fd)
            if (device == null) {
                device = stat.st_dev
                inode = stat.st_ino
            }
            // Requests may only grow and must target the same file.
            if (device != stat.st_dev || inode != stat.st_ino || through < requestedThrough) {
                throw IOException("Different stage allocation scope")
            }
            // Recorded before the throttle check, so volume() headroom shrinks even when
            // allocation is skipped.
            requestedThrough = through
            val now = SystemClock.elapsedRealtime()
            lastAllocation?.let {
                if (now < it) throw IOException("Clock unavailable")
                // At most one allocation per minute.
                if (now - it < 60_000) return
            }
            // Never below the current size; through 100 MiB reserves 116 MiB.
            val physicalThrough = maxOf(stat.st_size, Math.addExact(through, metadataReserve))
            // Set before allocating, so a failed attempt also blocks retries for a minute.
            lastAllocation = now
            if (Build.VERSION.SDK_INT >= 27) {
                if (!manager.isAllocationSupported(fd)) {
                    volumeFallback(physicalThrough, stat); return
                }
            }
            try {
                manager.allocateBytes(fd, physicalThrough)
                allocatedThrough = physicalThrough
            } catch (error: IOException) {
                // Look a few causes deep for an errno saying the file system cannot allocate.
                var hidden: Throwable? = error
                var unsupported = false
                // Checks the exception and up to three nested causes.
                repeat(4) {
                    (hidden as? ErrnoException)?.let {
                        if (it.errno == OsConstants.EOPNOTSUPP || it.errno == OsConstants.ENOSYS) unsupported = true
                    }
                    hidden = hidden?.cause
                }
                if (!unsupported) throw error
                volumeFallback(physicalThrough, stat)
            }
        }
    }

    /** Frees enough space on the volume for the file to grow to [through] without reserving it in the file. */
    private fun volumeFallback(through: Long, stat: StructStat) {
        val growth = (through - stat.st_size).coerceAtLeast(0L)
        manager.allocateBytes(uuid, growth)
        if (StatFs(parent.absolutePath).availableBytes < growth)
            throw IOException("Insufficient available space")
        // Nothing is reserved inside the file, so volume() adds no headroom.
        allocatedThrough = 0
    }

    private fun workerOnly() {
        // StatFs and allocation block, so the main thread is rejected with IllegalStateException.
        check(Looper.myLooper() != Looper.getMainLooper())
    }

    private val metadataReserve = 16L * 1024 * 1024
}
