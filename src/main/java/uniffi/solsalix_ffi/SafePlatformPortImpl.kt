/*
 * Exposes a native object through the SafePlatformPort interface by forwarding each method across
 * the FFI with the uniffi call helpers, lowering arguments and lifting results through
 * FfiConverter objects. A reference count keeps the native handle alive while calls are running.
 * The count starts at 1 for the owner. Each call goes through callWithHandle, which raises the
 * count, passes a freshly cloned handle to the native function, then lowers the count. destroy or
 * close drops the owner's 1. Whichever decrement reaches zero runs the cleanable registered with
 * UniffiLib.CLEANER, whose action frees the handle.
 */
package uniffi.solsalix_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class SafePlatformPortImpl:Disposable, AutoCloseable, SafePlatformPort {

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The action holds only the handle value, so it can free the native object without
        // referring back to this instance.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     *
     * Creates a placeholder object that has no Rust handle behind it.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks a placeholder. The null cleanable makes every clean call below a
        // no-op through the safe call.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Example: one call in flight raises the count to 2, and destroy lowers it to 1. When that
     * call finishes, the count reaches 0 and clean runs then, not during the call.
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
        // Delegates to destroy, whose compareAndSet alone ensures the owner's count is released at
        // most once.
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A count of 0 means the cleanup path has already run, so the handle may be freed and
            // must not be used.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses to increment past Long.MAX_VALUE rather than wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a new clone from uniffiCloneHandle, not the stored handle itself.
            // It runs only while the count is above zero.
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
            // Frees the handle through the generated free function; the status gathers any native
            // error.
            uniffiRustCall { status ->
                UniffiLib.uniffi_solsalix_ffi_fn_free_safeplatformport(handle, status)
            }
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        // Placeholders have no native object to clone, so calling a method on one fails here.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_clone_safeplatformport(handle, status)
        }
    }

    /**
     * A native error reported for this call is raised as SafeBridgeException by
     * uniffiRustCallWithError; success lifts an Int.
     */
    @Throws(SafeBridgeException::class)
    override fun privateDirectoryDescriptor() : Int =
        FfiConverterInt.lift(callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safeplatformport_private_directory_descriptor(
        it, _status)
}
    })
        

    /**
     * The optional converter lets the native side report no value, which arrives as null.
     */
    override fun elapsedMillis() : kotlin.ULong? =
        FfiConverterOptionalULong.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safeplatformport_elapsed_millis(
        it, _status)
}
    })
        

    override fun wallMillis() : kotlin.Long? =
        FfiConverterOptionalLong.lift(callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safeplatformport_wall_millis(
        it, _status)
}
    })
        

    /**
     * Returns nothing; any native failure is handled by uniffiRustCall rather than a declared
     * exception.
     */
    override fun `wake`() =
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safeplatformport_wake(
        it, _status)
}
    }
        

    /**
     * The five arguments are lowered in declaration order, and that order must match the native
     * function's parameters. The resulting bytes are lifted back into a ByteArray.
     */
    @Throws(SafeBridgeException::class)
    override fun `createBinding`(`safe`: kotlin.ByteArray, `generation`: kotlin.ULong, `binding`: kotlin.ByteArray, `device`: kotlin.ByteArray, `aad`: kotlin.ByteArray) : kotlin.ByteArray =
        FfiConverterByteArray.lift(callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safeplatformport_create_binding(
        it, FfiConverterByteArray.lower(`safe`),FfiConverterULong.lower(`generation`),FfiConverterByteArray.lower(`binding`),FfiConverterByteArray.lower(`device`),FfiConverterByteArray.lower(`aad`), _status)
}
    })
        

    /**
     * No value is lifted back. Success is signalled only by the absence of a SafeBridgeException.
     */
    @Throws(SafeBridgeException::class)
    override fun `unwrapBinding`(`safe`: kotlin.ByteArray, `generation`: kotlin.ULong, `binding`: kotlin.ByteArray, `envelope`: kotlin.ByteArray, `aad`: kotlin.ByteArray, `transfer`: SafeDeviceTransfer) =
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safeplatformport_unwrap_binding(
        it, FfiConverterByteArray.lower(`safe`),FfiConverterULong.lower(`generation`),FfiConverterByteArray.lower(`binding`),FfiConverterByteArray.lower(`envelope`),FfiConverterByteArray.lower(`aad`),FfiConverterTypeSafeDeviceTransfer.lower(`transfer`), _status)
}
    }
        

    /**
     * A null selected is lowered by the optional converter as an absent value, distinct from an
     * empty array.
     */
    @Throws(SafeBridgeException::class)
    override fun `retireBindings`(`safe`: kotlin.ByteArray, `selected`: kotlin.ByteArray?) : kotlin.Boolean =
        FfiConverterBoolean.lift(callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safeplatformport_retire_bindings(
        it, FfiConverterByteArray.lower(`safe`),FfiConverterOptionalByteArray.lower(`selected`), _status)
}
    })
        
    
    companion object
}
