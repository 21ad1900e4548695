package uniffi.solsalix_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A foreign-implemented ordered random-access port.
 */

open class SafeArchivePortImpl: Disposable, AutoCloseable, SafeArchivePort
 {

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the object's own reference. Each call adds one while it runs, and the native
    // free happens when the count reaches 0.
    private val callCounter = AtomicLong(1)

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // This object has no native side and no cleaner. Any call that needs a handle throws
    // InternalException.
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Same as destroy; repeated calls have no further effect.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    @Suppress("UNCHECKED_CAST")
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuse the call rather than let the increment wrap into a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Each call passes a freshly cloned handle, so the native side holds its own reference
            // for the length of the call.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran during this call, the last caller to finish frees the native
                // object.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Handle 0 marks a NoHandle object, which never had a native object to free.
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_solsalix_ffi_fn_free_safearchiveport(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_clone_safearchiveport(handle, status)
        }
    }

    @Throws(SafeBridgeException::class)override fun `read`(`maximum`: UInt) : ByteArray =
        FfiConverterByteArray.lift(
    callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safearchiveport_read(
        it,
        FfiConverterUInt.lower(`maximum`),
         _status)
}
    }
    )

    

    

    

    @Throws(SafeBridgeException::class)override fun `write`(`bytes`: ByteArray) =
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safearchiveport_write(
        it,
        FfiConverterByteArray.lower(`bytes`),
         _status)
}
}
    

    

    @Throws(SafeBridgeException::class)override fun `seek`(`offset`: Long, `origin`: UByte) : ULong =
        FfiConverterULong.lift(
    callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safearchiveport_seek(
        it,
        FfiConverterLong.lower(`offset`),
        FfiConverterUByte.lower(`origin`),
         _status)
}
    }
    )

    

    

    

    @Throws(SafeBridgeException::class)override fun `durableFlush`() =
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safearchiveport_durable_flush(
        it,
         _status)
}
}
    

    

    @Throws(SafeBridgeException::class)override fun `commit`() =
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safearchiveport_commit(
        it,
         _status)
}
}
    

    
    // Uses uniffiRustCall with no error converter, so a failure here never surfaces as
    // SafeBridgeException.
    override fun `abort`() =
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safearchiveport_abort(
        it,
         _status)
}
}
    

    
    override fun `releaseStream`() =
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safearchiveport_release_stream(
        it,
         _status)
}
}
    

    



    companion object
}
