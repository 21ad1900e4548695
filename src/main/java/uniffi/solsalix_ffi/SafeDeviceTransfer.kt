package uniffi.solsalix_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class SafeDeviceTransfer: SafeDeviceTransferInterface, Disposable, AutoCloseable {

    protected val handle: kotlin.Long
    protected val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: kotlin.Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // This constructor can be used to instantiate a fake object.
    // Any attempt to actually use an object constructed this way will fail since there is
    // no associated Rust object.
    constructor(noHandle: NoHandle) {
        this.handle = 0L
        this.cleanable = null
    }

    /**
     * compareAndSet makes only the first destroy drop the owner's count; repeat calls do nothing.
     */
    override fun destroy() {
        if (this.wasDestroyed.compareAndSet(false, true)) {
            if (this.callCounter.decrementAndGet() == 0L) {
                this.cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * The count is raised before the call so a concurrent destroy cannot free the object mid-call.
     */
    internal inline fun <R> callWithHandle(block: (handle: kotlin.Long) -> R): R {
        // Check and increase the call counter, to keep the object valid for the duration of this
        // call.
        do {
            val c = this.callCounter.get()
            // A count of 0 means the object is already freed. The loop retries if another thread
            // changed the count meanwhile.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now perform the function, but make sure to decrease the counter when we're done.
        try {
            // The block gets a fresh clone, leaving the stored handle to the cleaner.
            return block(this.uniffiCloneHandle())
        } finally {
            val i = this.callCounter.decrementAndGet()
            if (i == 0L) {
                this.cleanable?.clean()
            }
        }
    }

    fun uniffiCloneHandle(): kotlin.Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_clone_safedevicetransfer(handle, status)
        }
    }

    @Throws(SafeBridgeException::class)
    override fun `provide`(`bytes`: kotlin.ByteArray) {
        this.callWithHandle {
            uniffiRustCallWithError(SafeBridgeException) { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_safedevicetransfer_provide(
                    it, FfiConverterByteArray.lower(`bytes`), _status
                )
            }
        }
        
    }

    

    

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner. If destroy runs during one call, the count goes 2 to 1, and that
     * call's exit takes it to 0 and frees.
     */
    private val callCounter = AtomicLong(1L)

    /**
     * Holds only the handle, not the object, so the object can still become unreachable and be
     * cleaned.
     */
    private class UniffiCleanAction(private val handle: kotlin.Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_solsalix_ffi_fn_free_safedevicetransfer(handle, status)
            }
        }
    }

    companion object
}
