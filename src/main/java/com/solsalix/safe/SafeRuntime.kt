package com.solsalix.safe

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import uniffi.solsalix_ffi.SafeAnswer
import uniffi.solsalix_ffi.SafeBridgeException
import uniffi.solsalix_ffi.SafeConnection
import uniffi.solsalix_ffi.SafeDeviceTransfer
import uniffi.solsalix_ffi.SafeHandle
import uniffi.solsalix_ffi.SafePending
import uniffi.solsalix_ffi.SafePlatformPort
import uniffi.solsalix_ffi.SafeReader
import uniffi.solsalix_ffi.SolsalixBridge

/**
 * The personal safe of this app: the core's safe reached through [bridge], with the platform port
 * it needs (private folder, clocks, device-key bindings in the key store). Every core call runs on
 * one worker thread; a command queues a task on the core's executor and pumps it there until its
 * answer is ready. The safe locks when the app leaves the screen (unless a picker covers it) and
 * whenever [lock] is called; [lockGeneration] counts the locks.
 */
class SafeRuntime(private val app: Application, val bridge: SolsalixBridge) {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "safe-worker").apply { isDaemon = true } }
        .asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + worker)
    private val keys = SafeDeviceKeys()
    private val port: SafePlatformPort = Platform()
    private val decoders = LinkedHashSet<SafeDecoderClient>()
    @Volatile private var connection: SafeConnection? = null
    @Volatile private var pickerOpen = false
    private var started = 0

    private val visible = MutableStateFlow(true)
    private val locks = MutableStateFlow(0)
    private val closedHelpers = MutableStateFlow(true)
    val visibility: StateFlow<Boolean> = visible
    val lockGeneration: StateFlow<Int> = locks
    val helpersClosed: StateFlow<Boolean> = closedHelpers

    init {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) { if (started++ == 0) foreground() }
            override fun onActivityStopped(activity: Activity) {
                // A runtime made while the screen was already up has not counted that start.
                if (started > 0) started -= 1
                if (started == 0) background()
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Connects to the safe on this device; false when there is none. An erasure that the process did not live to finish is finished first. */
    suspend fun open(): Boolean = withContext(worker) {
        if (connection != null) return@withContext true
        bridge.safeResumeErasure(port)?.use { erasure ->
            var steps = 0
            while (!erasure.step()) check(++steps <= SAFE_MAX_ERASE_STEPS) { "Erasure did not finish" }
        }
        connection = bridge.safeOpen(port)
        connection != null
    }

    /** Creates the safe with its code; it stays locked until unlocked with the same code. */
    suspend fun create(input: ByteArray, repeat: ByteArray) = withContext(worker) {
        try {
            val made = bridge.safeCreate(port, input, repeat)
            connection?.destroy()
            connection = made
        } finally {
            input.fill(0)
            repeat.fill(0)
        }
    }

    suspend fun command(block: (SafeHandle) -> SafePending): SafeAnswer = withContext(worker) {
        val c = connection ?: throw SafeBridgeException.Failure("absent")
        block(c.handle).use { pending -> pump(c) { pending.take() } }
    }

    /** Reads a range of an open document; the reader answers on the worker like a command. */
    suspend fun read(reader: SafeReader, offset: ULong, count: UInt): ByteArray = withContext(worker) {
        val c = connection ?: throw SafeBridgeException.Failure("locked")
        reader.request(offset, count)
        pump(c) { reader.take() }
    }

    private suspend fun <T : Any> pump(c: SafeConnection, take: () -> T?): T {
        var idle = 0
        while (true) {
            take()?.let { return it }
            if (c.executor.dispatchNext()) idle = 0 else check(++idle < 1_000) { "Safe task lost" }
            yield()
        }
    }

    fun lock() {
        connection?.handle?.lock(SafePlatformClock.sessionMilliseconds().toULong())
        locks.value += 1
        synchronized(decoders) { decoders.toList() }.forEach(::dismissDecoder)
    }

    /** Drops the connection of a safe that was erased. */
    fun forgetDeleted() {
        val c = connection
        connection = null
        c?.destroy()
    }

    /** A system picker is about to cover the app: leaving the screen for it does not lock. */
    fun pickerStarted() {
        pickerOpen = true
    }

    internal fun attachDecoder(client: SafeDecoderClient) {
        synchronized(decoders) {
            check(decoders.isEmpty()) { "Decoder busy" }
            decoders.add(client)
        }
        closedHelpers.value = false
    }

    internal fun dismissDecoder(client: SafeDecoderClient) {
        scope.launch {
            client.closedConfirmed()
            val none = synchronized(decoders) { decoders.remove(client); decoders.isEmpty() }
            closedHelpers.value = none
        }
    }

    /** Waits until the previous decoder helper is gone; a timeout means the helper is unavailable. */
    suspend fun awaitDecoderSlot() {
        withTimeout(DECODER_SLOT_MS) { helpersClosed.first { it } }
    }

    private fun background() {
        visible.value = false
        val c = connection ?: return
        if (pickerOpen) scope.launch { runCatching { command { it.background(SafePlatformClock.sessionMilliseconds().toULong()) } } }
        else if (c.handle.activeOperation() == null) lock()
    }

    private fun foreground() {
        visible.value = true
        if (!pickerOpen) return
        pickerOpen = false
        connection ?: return
        scope.launch {
            val door = runCatching { command { it.foreground(SafePlatformClock.sessionMilliseconds().toULong()) } }.getOrNull()
            if (door is SafeAnswer.Door && door.state != "Open") locks.value += 1
        }
    }

    /** The port the core calls: the private folder, the clocks and the device-key bindings. */
    private inner class Platform : SafePlatformPort {
        override fun privateDirectoryDescriptor(): Int = failure("storage") {
            val folder = File(SafePlatformClock.privateParent(app)).apply { mkdirs() }
            // open(2) on the folder itself: the core takes over the descriptor.
            Libc.lib.open(folder.path, O_RDONLY_CLOEXEC).also { check(it >= 0) }
        }

        override fun elapsedMillis(): ULong? = SafePlatformClock.sessionMilliseconds().toULong()

        override fun wallMillis(): Long? = System.currentTimeMillis()

        override fun wake() {
            scope.launch { connection?.executor?.dispatchNext() }
        }

        override fun createBinding(safe: ByteArray, generation: ULong, binding: ByteArray, device: ByteArray, aad: ByteArray): ByteArray =
            failure("device_key") { keys.create(safe, generation.toLong(), binding, device, aad) }

        override fun unwrapBinding(safe: ByteArray, generation: ULong, binding: ByteArray, envelope: ByteArray, aad: ByteArray, transfer: SafeDeviceTransfer) {
            var secret: ByteArray? = null
            try {
                secret = failure("device_key") { keys.unwrap(safe, generation.toLong(), binding, envelope, aad) }
                transfer.provide(secret)
            } finally {
                secret?.fill(0)
                transfer.destroy()
            }
        }

        override fun retireBindings(safe: ByteArray, selected: ByteArray?): Boolean =
            failure("device_key") { selected?.let { keys.retireUnselected(safe, it) } ?: keys.retireAll(safe) }

        private inline fun <T> failure(code: String, block: () -> T): T =
            try { block() } catch (e: Exception) { throw SafeBridgeException.Failure(code) }
    }

    private interface Libc : Library {
        fun open(path: String, flags: Int): Int

        companion object {
            val lib: Libc by lazy { Native.load("c", Libc::class.java) }
        }
    }

    private companion object {
        /** O_RDONLY | O_CLOEXEC (0x80000 on Linux, arm and x86 alike). */
        const val O_RDONLY_CLOEXEC = 0x80000
        const val DECODER_SLOT_MS = 10_000L
    }
}

/** The i18n key for a failed safe step. */
fun safeErrorKey(e: Exception): String = when (e) {
    is SafeBridgeException.Failure -> when (e.code) {
        "rejected" -> "safe.rejected"
        "wait" -> "safe.wait"
        "mismatch" -> "safe.input_mismatch"
        "invalid" -> "safe.input_limit"
        "storage", "corrupt", "device_key" -> "safe.storage_error"
        "space" -> "safe.space"
        "name" -> "safe.name_invalid"
        "destroying" -> "safe.destroying"
        else -> "safe.operation_failed"
    }
    is SafeSelectionFull -> "safe.selection_full"
    is TimeoutCancellationException -> "safe.helper_unavailable"
    else -> "safe.operation_failed"
}
