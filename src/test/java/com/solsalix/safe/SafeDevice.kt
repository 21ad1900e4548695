package com.solsalix.safe

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.storage.StorageManager
import androidkeystore.AndroidKeyStoreProvider
import java.io.File
import java.io.FileDescriptor
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowStorageManager

/**
 * What a phone gives the safe that Robolectric lacks: the key store, the storage figures of the
 * app's folders, a media player, and the decoder helper bound as the system would bind it (in this process; a
 * helper that ends reports its disconnection as the dead process would). The launcher and the
 * tests call [install] once, before the app's screen starts.
 */
object SafeDevice {
    @JvmStatic
    fun install(app: Application = RuntimeEnvironment.getApplication()) {
        com.solsalix.registerCorePorts()
        AndroidKeyStoreProvider.install()
        val blocks = (app.noBackupFilesDir.usableSpace / ShadowStatFs.BLOCK_SIZE).coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
        ShadowStatFs.registerStats(app.noBackupFilesDir, blocks, blocks, blocks)
        val intent = Intent(app, SafeDecodeService::class.java)
        val binder = Robolectric.setupService(SafeDecodeService::class.java).onBind(intent)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, SafeDecodeService::class.java), binder)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(true)
        // The media player has no codecs here: every source plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
    }
}

/**
 * StorageManager's space calls answer from the host's file system, and a proxy descriptor is
 * served from a private copy of the callback's bytes (deleted when the descriptor closes): the
 * phone's storage service is not in Robolectric. Registered in robolectric.properties.
 */
@Implements(StorageManager::class)
class ShadowSafeStorageManager : ShadowStorageManager() {
    @Implementation
    protected fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT

    @Implementation
    protected fun getAllocatableBytes(uuid: UUID): Long = RuntimeEnvironment.getApplication().noBackupFilesDir.usableSpace

    @Implementation
    protected fun allocateBytes(fd: FileDescriptor, bytes: Long) = Unit

    @Implementation
    protected fun allocateBytes(uuid: UUID, bytes: Long) = Unit

    @Implementation
    protected fun isAllocationSupported(fd: FileDescriptor): Boolean = true

    @Implementation
    protected fun openProxyFileDescriptor(mode: Int, callback: ProxyFileDescriptorCallback, handler: Handler): ParcelFileDescriptor {
        val copy = File.createTempFile("proxy", ".bin", RuntimeEnvironment.getTempDirectory().createIfNotExists("safe-proxy").toFile())
        copy.outputStream().use { out ->
            val size = callback.onGetSize()
            val buffer = ByteArray(64 * 1024)
            var at = 0L
            while (at < size) {
                val n = callback.onRead(at, minOf(buffer.size.toLong(), size - at).toInt(), buffer)
                if (n <= 0) break
                out.write(buffer, 0, n)
                at += n
            }
            buffer.fill(0)
        }
        return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY, handler) {
            copy.delete()
            callback.onRelease()
        }
    }
}
