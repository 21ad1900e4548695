/*
 * Runs one document through the isolated decoder service. The source's plaintext is exposed as a
 * read-only proxy descriptor that is served on its own thread, and the service is bound on the
 * main thread. Requests travel as Messenger messages that carry an increasing sequence number in
 * arg1. request serialises calls under a mutex and waits for the matching reply. For
 * output-producing kinds it also registers a deferred that the later what 10 notice completes, and
 * awaitOutputCompletion waits on that deferred. Binder death fails every pending wait. close
 * releases the output, proxy and source, cancels the waits, and posts the stop message and the
 * unbind to the main thread.
 */
package com.solsalix.safe

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.ProxyFileDescriptorCallback
import android.os.RemoteException
import android.os.storage.StorageManager
import android.system.ErrnoException
import android.system.OsConstants
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The wait for kinds 11 and 12, and for output completion after kind 11.
 */
private const val DOCUMENT_TIMEOUT_MS = 120_000L

/** The wait for one ordinary helper request. */
private const val REQUEST_TIMEOUT_MS = 12_000L

internal class SafeDecoderClient(
    private val context: Context,
    private val runtime: SafeRuntime?,
    private val source: DecoderSource,
) : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    private val ioThread = HandlerThread("safe-reader-port").apply { start() }
    /**
     * Set once by close, and read from the proxy thread, the main thread and callers.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Touched only on the main thread, by the posted bind and unbind.
     */
    private var bound = false
    private val sequence = AtomicInteger()
    /**
     * Pending replies, keyed by the sequence number that replies carry back in arg1.
     */
    private val responses = ConcurrentHashMap<Int, CompletableDeferred<Bundle>>()
    private val completedOutputs = ConcurrentHashMap<Int, CompletableDeferred<Unit>>()
    /**
     * The completion of the most recent output-producing request, which awaitOutputCompletion
     * waits on.
     */
    private var currentOutput: CompletableDeferred<Unit>? = null
    private val connected = CompletableDeferred<Messenger>()
    private val died = CompletableDeferred<Unit>()
    private val serial = Mutex()
    /**
     * Volatile because awaitOutputCompletion reads it without holding the mutex.
     */
    @Volatile private var lastKind = 0
    /**
     * Holds the output descriptor from the newest reply; each new one closes the previous one, and
     * close releases the last.
     */
    private val output = AtomicReference<ParcelFileDescriptor?>(null)

    private val size: ULong get() = source.size

    // Read-only descriptor backed by the source, served on the I/O thread in chunks of at most 64 KiB.
    private val proxy: ParcelFileDescriptor = context.getSystemService(StorageManager::class.java)!!.openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY, object : ProxyFileDescriptorCallback() {
        override fun onGetSize(): Long { check(!closed.get()); return size.toLong() }
        override fun onRead(offset: Long, count: Int, data: ByteArray): Int {
            if (closed.get() || offset < 0) throw ErrnoException("read", OsConstants.EBADF)
            if (offset.toULong() >= size) return 0
            // Any failure in the source reaches the reading process as EIO.
            return try {
                // The read is clamped to the smallest of count, the bytes left and 64 KiB; at
                // offset size - 10 with count 4096 it reads and returns 10.
                val bytes = source.readAt(offset.toULong(), minOf(count.toULong(), minOf(size - offset.toULong(), 65_536uL)).toInt())
                // The intermediate copy is zeroed whether or not copying succeeds.
                try { bytes.copyInto(data); return bytes.size } finally { bytes.fill(0) }
            } catch (e: Exception) { throw ErrnoException("read", OsConstants.EIO) }
        }
        // The source is closed here as well, and the I/O thread stops after its pending messages.
        override fun onRelease() { source.close(); ioThread.quitSafely() }
    }, Handler(ioThread.looper))
    private val replies = Messenger(Handler(Looper.getMainLooper()) { message ->
        // Completion notice for the output of an earlier request.
        if (message.what == 10) {
            completedOutputs.remove(message.arg1)?.also {
                if (message.data.getBoolean("error")) it.completeExceptionally(IllegalStateException("Decoder output failed")) else it.complete(Unit)
            }
            return@Handler true
        }
        // Nobody waits for this reply any more, so release any descriptor it carries.
        responses.remove(message.arg1)?.complete(message.data) ?: (message.data.getParcelable<ParcelFileDescriptor>("output")?.close())
        true
    })
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            try {
                // On binder death every pending reply and output wait fails at once rather than
                // running into its timeout.
                binder.linkToDeath({
                    died.complete(Unit)
                    completedOutputs.values.forEach { it.completeExceptionally(IllegalStateException("Decoder stopped before output completion")) }; completedOutputs.clear()
                    responses.values.forEach { it.completeExceptionally(IllegalStateException("Decoder stopped")) }; responses.clear()
                }, 0)
            } catch (e: RemoteException) { connected.completeExceptionally(e); died.complete(Unit); return }
            remote = Messenger(binder)
            connected.complete(checkNotNull(remote))
            // If the client closed before the connection arrived, the stop message goes out now.
            if (closed.get()) runCatching { remote?.send(Message.obtain(null, 9)) }
        }
        override fun onServiceDisconnected(name: ComponentName) { died.complete(Unit) }
        override fun onNullBinding(name: ComponentName) { connected.completeExceptionally(IllegalStateException("Decoder unavailable")); died.complete(Unit) }
        override fun onBindingDied(name: ComponentName) { died.complete(Unit) }
    }
    private var remote: Messenger? = null

    /**
     * If the runtime rejects this decoder, everything created so far is released before the
     * exception propagates.
     */
    init {
        try {
            runtime?.attachDecoder(this)
        } catch (e: Exception) {
            proxy.close(); source.close(); ioThread.quitSafely(); throw e
        }
        main.post {
            // A close that comes before binding skips the bind and marks the helper as gone.
            if (closed.get()) { died.complete(Unit); return@post }
            try {
                bound = context.bindService(Intent(context, SafeDecodeService::class.java), connection, Context.BIND_AUTO_CREATE)
                if (!bound) connected.completeExceptionally(IllegalStateException("Decoder unavailable"))
            } catch (e: Exception) { connected.completeExceptionally(e) }
        }
    }

    suspend fun request(kind: Int, data: Bundle = Bundle(), withSource: Boolean = false): Bundle = serial.withLock {
        // The mutex allows one request in flight at a time, so lastKind and currentOutput describe
        // that request.
        check(!closed.get()); lastKind = kind
        // Kinds 11 and 12 get a longer timeout.
        val timeout = if (kind == 11 || kind == 12) DOCUMENT_TIMEOUT_MS else REQUEST_TIMEOUT_MS
        withTimeout(timeout) {
            val outbound = connected.await()
            val request = sequence.incrementAndGet()
            val response = CompletableDeferred<Bundle>()
            responses[request] = response
            // These kinds produce output whose completion is reported separately.
            if (kind == 1 || kind == 2 || kind == 8 || kind == 11) {
                val done = CompletableDeferred<Unit>()
                completedOutputs[request] = done
                currentOutput = done
            }
            // Each request sends its own dup of the proxy, which finally closes once the wait
            // ends; the proxy itself stays open.
            var sourceFd = if (withSource) ParcelFileDescriptor.dup(proxy.fileDescriptor) else null
            // On a timeout or failure, finally drops the pending entry, so a late reply finds no
            // waiter and the reply handler closes its output.
            try {
                sourceFd?.let { data.putParcelable("input", it) }
                val message = Message.obtain(null, kind).apply { arg1 = request; replyTo = replies; this.data = data }
                outbound.send(message)
                val bundle = response.await()
                if (bundle.getBoolean("error")) throw IllegalStateException("Decoder refused document")
                // A new output replaces and closes the previous one; if close ran meanwhile, the
                // new one is closed too and the request fails.
                bundle.getParcelable<ParcelFileDescriptor>("output")?.also { old ->
                    output.getAndSet(old)?.close()
                    if (closed.get()) { old.close(); throw IllegalStateException("Decoder closed") }
                }
                bundle
            } finally { sourceFd?.close(); responses.remove(request) }
        }
    }

    /**
     * Fails if no output-producing request has been made yet, and waits longer after kind 11.
     */
    suspend fun awaitOutputCompletion() { withTimeout(if (lastKind == 11) DOCUMENT_TIMEOUT_MS else REQUEST_TIMEOUT_MS) { checkNotNull(currentOutput).await() } }
    /**
     * Returns true only if the end of the helper is observed within two seconds.
     */
    suspend fun closedConfirmed(): Boolean { close(); return withTimeoutOrNull(2_000) { died.await(); true } ?: false }

    override fun close() {
        // Only the first call has any effect.
        if (!closed.compareAndSet(false, true)) return
        runCatching { output.getAndSet(null)?.close() }
        runCatching { proxy.close() }; runCatching { source.close() }
        // Cancelling ends any suspended request or output wait with a cancellation exception.
        completedOutputs.values.forEach { it.cancel() }; completedOutputs.clear()
        responses.values.forEach { it.cancel() }; responses.clear()
        main.post {
            // Tell the decoder the client is closing, then unbind.
            runCatching { remote?.send(Message.obtain(null, 9)) }
            if (bound) { runCatching { context.unbindService(connection) }; bound = false }
            // With no connection there is no process to wait for, so closedConfirmed can return at
            // once.
            remote ?: died.complete(Unit)
        }
    }
}
