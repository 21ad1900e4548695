package uniffi.solsalix_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The handle keeping of the Rust objects added alongside the generated ones, with the same
 * rules as SafeHandle: a call counter that starts at 1 for the owner, a fresh clone for every
 * call, and the free run once by destroy, by the last running call or by the cleaner.
 */
abstract class UniffiObject internal constructor(
    protected val handle: Long,
    private val cloneHandle: (Long, UniffiRustCallStatus) -> Long,
    freeHandle: (Long, UniffiRustCallStatus) -> Unit,
) : Disposable, AutoCloseable {
    protected val cleanable: UniffiCleaner.Cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle, freeHandle))
    private val wasDestroyed = AtomicBoolean(false)
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) {
            cleanable.clean()
        }
    }

    @Synchronized
    override fun close() = destroy()

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val c = callCounter.get()
            if (c == 0L) throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            if (c == Long.MAX_VALUE) throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
        } while (!callCounter.compareAndSet(c, c + 1L))
        try {
            return block(uniffiCloneHandle())
        } finally {
            if (callCounter.decrementAndGet() == 0L) cleanable.clean()
        }
    }

    fun uniffiCloneHandle(): Long = uniffiRustCall { status -> cloneHandle(handle, status) }

    // Holds the handle and the free function only, never the object.
    private class UniffiCleanAction(
        private val handle: Long,
        private val freeHandle: (Long, UniffiRustCallStatus) -> Unit,
    ) : Runnable {
        override fun run() = uniffiRustCall { status -> freeHandle(handle, status) }
    }
}
