package com.solsalix

import android.app.Application
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import uniffi.solsalix_ffi.SolsalixBridge

/** The app process: owns the one core bridge and what the screens share. */
class SolsalixApplication : Application() {

    /** The core, kept under files/core (the system property `solsalix.data` names another folder). */
    val bridge: SolsalixBridge by lazy {
        val folder = System.getProperty(DATA_PROPERTY)?.let(::File) ?: File(filesDir, "core")
        folder.mkdirs()
        SolsalixBridge.openPersistent(folder.path, coreKey(folder))
    }

    /** Exit actions (back, home, close, menu) run here, apart from the screens' action queue. */
    val exitActionDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /** The core's storage key: 32 random bytes made on the first start and kept beside its data. */
    private fun coreKey(folder: File): ByteArray {
        val file = File(folder, "core.key")
        if (file.length() == KEY_BYTES.toLong()) return file.readBytes()
        val key = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
        file.writeBytes(key)
        return key
    }

    companion object {
        const val DATA_PROPERTY = "solsalix.data"
        private const val KEY_BYTES = 32
    }
}
