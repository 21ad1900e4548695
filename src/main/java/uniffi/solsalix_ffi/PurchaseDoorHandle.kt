package uniffi.solsalix_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Wraps a Rust object handle. The native object is freed only after destroy has run and no call
 * still holds the handle.
 */
open class PurchaseDoorHandle: Disposable, AutoCloseable, PurchaseDoorHandleInterface {

    constructor(path: kotlin.String, instance: kotlin.String, device: kotlin.ByteArray) :
        this(UniffiWithHandle, uniffiRustCallWithError(SafeBridgeException) { status ->
    UniffiLib.uniffi_solsalix_ffi_fn_constructor_purchasedoorhandle_new(FfiConverterString.lower(path), FfiConverterString.lower(instance), FfiConverterByteArray.lower(device),status)
}
)

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks a fake object. No cleaner is registered, and uniffiCloneHandle
        // refuses it.
        this.handle = 0L
        this.cleanable = null
    }

    internal constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's reference. Each running call adds one, and the cleanup runs when
     * the count reaches 0.
     */
    private val callCounter: AtomicLong = AtomicLong(1L)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // Delegates to destroy, so repeated close calls still free the native object at most once.
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // Zero means destroy has already dropped the last count, so the handle may already be
            // freed.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refuses to increment past Long.MAX_VALUE rather than wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Rust receives a fresh clone of the handle on every call, never the stored one.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_solsalix_ffi_fn_free_purchasedoorhandle(handle, status)
            }            
        }
    }

    /**
     * Throws on a NoHandle object instead of passing 0 to Rust.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_clone_purchasedoorhandle(handle, status)
        }
    }

    /**
     * Errors reported by Rust surface here as SafeBridgeException.
     */
    @Throws(SafeBridgeException::class)
    override fun `create`(`pin`: kotlin.String, `confirmation`: kotlin.String) {
    callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_purchasedoorhandle_create(it,
        FfiConverterString.lower(`pin`),FfiConverterString.lower(`confirmation`),_status)
        }
    }
    }
    
    /**
     * Uses uniffiRustCall without an error type, so no SafeBridgeException is declared.
     */
    override fun `isOpen`(): kotlin.Boolean {
            return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_purchasedoorhandle_is_open(it,  _status)
}
    }
    )
    }
    
    override fun `lock`() {
            
    callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_purchasedoorhandle_lock(it,  _status)
}
    }
    
    }
    
    @Throws(SafeBridgeException::class)
    override fun `status`(): PurchaseDoorStatus {
            return FfiConverterTypePurchaseDoorStatus.lift(
    callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_purchasedoorhandle_status(it,  _status)
}
    }
    )
    }
    
    @Throws(SafeBridgeException::class)
    override fun `unlock`(`pin`: kotlin.String): kotlin.Boolean {
            return FfiConverterBoolean.lift(
    callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_purchasedoorhandle_unlock(it,
        FfiConverterString.lower(`pin`),_status)
}
    }
    )
    }
    
    companion object

}
