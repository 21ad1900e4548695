/*
 * Wraps a Long handle to a native object and forwards each interface method to a matching native
 * function in UniffiLib. Every forwarding method goes through callWithHandle, which raises a
 * shared call counter, hands the block a handle from uniffiCloneHandle, and lowers the counter
 * again when the block ends. The counter starts at 1 for the owner, and destroy or close removes
 * that 1 once. Whichever decrement reaches 0 runs the cleaner, whose action calls the native free
 * function. Arguments are lowered through FfiConverter objects before each native call, and the
 * native result is lifted back into a Kotlin value such as SafePending.
 */
package uniffi.solsalix_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The class is open, so subclasses can extend it, and it is both Disposable and AutoCloseable, so
 * an explicit destroy and a use block both end in the same release path.
 */
open class SafeHandle : Disposable, AutoCloseable, SafeHandleInterface
{

    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    // Native handle owned by this object; 0 marks an object built with NoHandle.
    protected val handle: Long
    // Registration returned by the cleaner for UniffiCleanAction. It is null only for NoHandle
    // objects, and the ?. calls then make cleaning a no-op.
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Number of holders keeping the handle alive: 1 for the owner plus one for each call in
    // flight. Once it reaches 0 it never rises again, because callWithHandle refuses to increment
    // from 0. wasDestroyed above guards the owner's single decrement.
    private val callCounter: AtomicLong = AtomicLong(1)

    // Drops the owner's share. Example: with one call in flight the counter is 2, so destroy takes
    // it to 1, and that call's finally block then takes it to 0 and cleans. With no call in
    // flight, destroy takes 1 to 0 and cleans at once. The compareAndSet on wasDestroyed makes any
    // repeated call do nothing.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no call is in flight; otherwise the last call to finish in
                // callWithHandle does the cleaning instead.
                cleanable?.clean()
            }
        }
    }

    // Synchronized on this object, though the atomic flag in destroy already limits the release to
    // one pass; close lets the object work in use blocks.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Runs block while holding a counted share, so a destroy during the call cannot release the
    // handle underneath it. Throws IllegalStateException once the object is destroyed, or when the
    // counter is at Long.MAX_VALUE. The block receives the result of uniffiCloneHandle, not the
    // stored handle. The finally block returns the share whether the block returns or throws.
    @Suppress("TooGenericExceptionCaught")
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // The read, the checks and the compareAndSet form a retry loop. If another thread
            // changes the counter between the read and the set, the loop reads and checks again,
            // so no increment is lost and none is applied to 0.
            val c = this.callCounter.get()
            // 0 means the owner's share and every call's share are gone, so cleanup has already
            // run or is running.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refuses the call rather than wrapping to a negative count, which would break the
            // later zero test.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The clone is taken inside the try, so a failing clone, as on a NoHandle object,
            // still releases the share taken above.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran during this call, this is the final decrement and the handle is
                // released here.
                cleanable?.clean()
            }
        }
    }

    // Static nested class, so the cleanup action holds no reference to this object.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Runs from clean() or from the cleaner once the object is unreachable; it holds only the
         * Long, not the SafeHandle.
         */
        override fun run() {
            // A handle of 0 has nothing to free, so the native free function is skipped.
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            // Passes the handle, plus the status slot supplied by uniffiRustCall, to the native
            // free function.
            uniffiRustCall { status ->
                UniffiLib.uniffi_solsalix_ffi_fn_free_safehandle(handle, status)
            }
        }
    }

    // Asks the native clone function for a new handle to the same object and returns it;
    // callWithHandle passes this value into each native method call.
    fun uniffiCloneHandle(): Long {
        // Throws InternalException for NoHandle objects instead of sending 0 to the native clone
        // function.
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        // The native clone call receives the stored handle and a status slot from uniffiRustCall;
        // its Long result is returned unchanged.
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_clone_safehandle(handle, status)
        }
    }

    // Every forwarding method has the same shape. It lowers each argument with its FfiConverter,
    // calls the native method inside callWithHandle with the cloned handle as it, and lifts the
    // returned value. Methods that use uniffiRustCallWithError declare SafeBridgeException, so
    // native errors surface as that type.
    @Throws(SafeBridgeException::class)override fun `acknowledgeRequest`(`generation`: ULong, `number`: ULong): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_acknowledge_request(
        it,
        FfiConverterULong.lower(`generation`),
        FfiConverterULong.lower(`number`),
        _status)
}
        })
    }
    
    // Uses plain uniffiRustCall and declares no SafeBridgeException. The result passes through an
    // optional converter, so it may be null.
    override fun `activeOperation`(): ByteArray? {
            return FfiConverterOptionalByteArray.lift(
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_active_operation(
        it,
        _status)
}
        })
    }
    
    // The operation bytes are lowered with FfiConverterByteArray; cancel takes the same single
    // argument.
    @Throws(SafeBridgeException::class)override fun `archiveStep`(`operation`: ByteArray): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_archive_step(
        it,
        FfiConverterByteArray.lower(`operation`),_status)
}
        })
    }
    
    // elapsed is optional, and FfiConverterOptionalULong lowers both null and a value; foreground
    // and lock take the same argument.
    @Throws(SafeBridgeException::class)override fun `background`(`elapsed`: ULong?): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_background(
        it,
        FfiConverterOptionalULong.lower(`elapsed`),_status)
}
        })
    }
    
    // The four arguments are lowered in the order the native function takes them. cursor may be
    // null, and page and versions also take an optional cursor.
    @Throws(SafeBridgeException::class)override fun `browse`(`text`: String, `byName`: kotlin.Boolean, `trash`: kotlin.Boolean, `cursor`: ByteArray?): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_browse(
        it,
        FfiConverterString.lower(`text`),
        FfiConverterBoolean.lower(`byName`),
        FfiConverterBoolean.lower(`trash`),
        FfiConverterOptionalByteArray.lower(`cursor`),
        _status)
}
        })
    }
    
    // Unlike most methods, this one lifts a Boolean rather than a SafePending.
    @Throws(SafeBridgeException::class)override fun `cancel`(`operation`: ByteArray): kotlin.Boolean {
            return FfiConverterBoolean.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_cancel(
        it,
        FfiConverterByteArray.lower(`operation`),_status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `changeInput`(`old`: ByteArray, `new`: ByteArray, `repeat`: ByteArray): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_change_input(
        it,
        FfiConverterByteArray.lower(`old`),
        FfiConverterByteArray.lower(`new`),
        FfiConverterByteArray.lower(`repeat`),_status)
}
        })
    }
    
    // kind is passed as a single UByte through FfiConverterUByte, after three ULong values and the
    // document bytes.
    @Throws(SafeBridgeException::class)override fun `changeLife`(`generation`: ULong, `number`: ULong, `revision`: ULong, `document`: ByteArray, `kind`: UByte): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_change_life(
        it,
        FfiConverterULong.lower(`generation`),
        FfiConverterULong.lower(`number`),
        FfiConverterULong.lower(`revision`),
        FfiConverterByteArray.lower(`document`),
        FfiConverterUByte.lower(`kind`),_status)
}
        })
    }
    
    // Both Strings are lowered through FfiConverterString in argument order.
    @Throws(SafeBridgeException::class)override fun `confirmSheet`(`first`: String, `second`: String): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_confirm_sheet(
        it,
        FfiConverterString.lower(`first`),
        FfiConverterString.lower(`second`),_status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `details`(`document`: ByteArray): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_details(
        it,
        FfiConverterByteArray.lower(`document`),_status)
}
        })
    }
    
    // Takes no argument beyond the handle and lifts a SafePending like the other forwarding
    // methods.
    @Throws(SafeBridgeException::class)override fun `door`(): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_door(
        it,
        _status)
}
        })
    }
    
    // destination is a SafeArchivePort, lowered through FfiConverterTypeSafeArchivePort alongside
    // the three ULong values and the selection bytes.
    @Throws(SafeBridgeException::class)override fun `exportArchive`(`generation`: ULong, `number`: ULong, `revision`: ULong, `selection`: ByteArray, `destination`: SafeArchivePort): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_export_archive(
        it,
        FfiConverterULong.lower(`generation`),
        FfiConverterULong.lower(`number`),
        FfiConverterULong.lower(`revision`),
        FfiConverterByteArray.lower(`selection`),
        FfiConverterTypeSafeArchivePort.lower(`destination`),_status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `foreground`(`elapsed`: ULong?): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_foreground(
        it,
        FfiConverterOptionalULong.lower(`elapsed`),_status)
}
        })
    }
    
    // Returns a non-null ByteArray and uses uniffiRustCall with no error type, so it declares no
    // SafeBridgeException.
    override fun `identity`(): ByteArray {
            return FfiConverterByteArray.lift(
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_identity(
        it,
        _status)
}
        })
    }
    
    // This method has the longest argument list: two ports, source and space, plus an optional
    // expectedSize and an optional origin, each lowered by its own converter.
    @Throws(SafeBridgeException::class)override fun `importDocument`(`generation`: ULong, `number`: ULong, `revision`: ULong, `selection`: ByteArray, `name`: String, `source`: SafeSourcePort, `expectedSize`: ULong?, `space`: SafeSpacePort, `origin`: String?): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_import_document(
        it,
        FfiConverterULong.lower(`generation`),
        FfiConverterULong.lower(`number`),
        FfiConverterULong.lower(`revision`),
        FfiConverterByteArray.lower(`selection`),
        FfiConverterString.lower(`name`),
        FfiConverterTypeSafeSourcePort.lower(`source`),
        FfiConverterOptionalULong.lower(`expectedSize`),
        FfiConverterTypeSafeSpacePort.lower(`space`),
        FfiConverterOptionalString.lower(`origin`),_status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `importStep`(): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_import_step(
        it,
        _status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `issueRequest`(): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_issue_request(
        it,
        _status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `lastArchive`(): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_last_archive(
        it,
        _status)
}
        })
    }
    
    // Has an expression body, so its return type is whatever callWithHandle returns from the
    // native lock call. There is no lift step, and it declares no SafeBridgeException.
    override fun `lock`(`elapsed`: ULong?) =
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_lock(
        it,
        FfiConverterOptionalULong.lower(`elapsed`),_status)
}
        }
    
    
    // cursor may be null and is lowered through FfiConverterOptionalByteArray.
    @Throws(SafeBridgeException::class)override fun `page`(`cursor`: ByteArray?): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_page(
        it,
        FfiConverterOptionalByteArray.lower(`cursor`),_status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `preferVersion`(`generation`: ULong, `number`: ULong, `revision`: ULong, `document`: ByteArray, `version`: ByteArray): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_prefer_version(
        it,
        FfiConverterULong.lower(`generation`),
        FfiConverterULong.lower(`number`),
        FfiConverterULong.lower(`revision`),
        FfiConverterByteArray.lower(`document`),
        FfiConverterByteArray.lower(`version`),_status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `prepareSheet`(`input`: ByteArray): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_prepare_sheet(
        it,
        FfiConverterByteArray.lower(`input`),_status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `rename`(`generation`: ULong, `number`: ULong, `revision`: ULong, `document`: ByteArray, `name`: String): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_rename(
        it,
        FfiConverterULong.lower(`generation`),
        FfiConverterULong.lower(`number`),
        FfiConverterULong.lower(`revision`),
        FfiConverterByteArray.lower(`document`),
        FfiConverterString.lower(`name`),_status)
}
        })
    }
    
    // Takes the same port and optional-size arguments as importDocument, with document and parent
    // byte arrays in place of name and origin.
    @Throws(SafeBridgeException::class)override fun `replaceDocument`(`generation`: ULong, `number`: ULong, `revision`: ULong, `selection`: ByteArray, `document`: ByteArray, `parent`: ByteArray, `source`: SafeSourcePort, `expectedSize`: ULong?, `space`: SafeSpacePort): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_replace_document(
        it,
        FfiConverterULong.lower(`generation`),
        FfiConverterULong.lower(`number`),
        FfiConverterULong.lower(`revision`),
        FfiConverterByteArray.lower(`selection`),
        FfiConverterByteArray.lower(`document`),
        FfiConverterByteArray.lower(`parent`),
        FfiConverterTypeSafeSourcePort.lower(`source`),
        FfiConverterOptionalULong.lower(`expectedSize`),
        FfiConverterTypeSafeSpacePort.lower(`space`),_status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `showSheet`(): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_show_sheet(
        it,
        _status)
}
        })
    }
    
    // Takes no argument beyond the handle and can fail with SafeBridgeException.
    @Throws(SafeBridgeException::class)override fun `status`(): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_status(
        it,
        _status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `terminationCommit`(`input`: ByteArray): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_termination_commit(
        it,
        FfiConverterByteArray.lower(`input`),_status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `terminationFirst`(): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_termination_first(
        it,
        _status)
}
        })
    }
    
    // terminationStart, terminationFirst, terminationStep and terminationCommit each make their
    // own native call. This class keeps no state between them beyond the call counter.
    @Throws(SafeBridgeException::class)override fun `terminationStart`(`unavailable`: kotlin.Boolean): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_termination_start(
        it,
        FfiConverterBoolean.lower(`unavailable`),_status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `terminationStep`(): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_termination_step(
        it,
        _status)
}
        })
    }
    
    // Passes the three ULong values, then the document bytes, in that order.
    @Throws(SafeBridgeException::class)override fun `trash`(`generation`: ULong, `number`: ULong, `revision`: ULong, `document`: ByteArray): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_trash(
        it,
        FfiConverterULong.lower(`generation`),
        FfiConverterULong.lower(`number`),
        FfiConverterULong.lower(`revision`),
        FfiConverterByteArray.lower(`document`),_status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `unlock`(`input`: ByteArray): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_unlock(
        it,
        FfiConverterByteArray.lower(`input`),_status)
}
        })
    }
    
    // document is required and cursor is optional; both are lowered in that order.
    @Throws(SafeBridgeException::class)override fun `versions`(`document`: ByteArray, `cursor`: ByteArray?): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_versions(
        it,
        FfiConverterByteArray.lower(`document`),
        FfiConverterOptionalByteArray.lower(`cursor`),_status)
}
        })
    }
    
    @Throws(SafeBridgeException::class)override fun `view`(`document`: ByteArray): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_view(
        it,
        FfiConverterByteArray.lower(`document`),_status)
}
        })
    }
    
    // Three byte arrays are lowered and passed in argument order.
    @Throws(SafeBridgeException::class)override fun `viewVersion`(`document`: ByteArray, `version`: ByteArray, `representation`: ByteArray): SafePending {
            return FfiConverterTypeSafePending.lift(
        callWithHandle {
    uniffiRustCallWithError(SafeBridgeException) { _status ->
    UniffiLib.uniffi_solsalix_ffi_fn_method_safehandle_view_version(
        it,
        FfiConverterByteArray.lower(`document`),
        FfiConverterByteArray.lower(`version`),
        FfiConverterByteArray.lower(`representation`),_status)
}
        })
    }
    
    

    // An empty companion object, which gives the class a companion that can be named as
    // SafeHandle.Companion.
    companion object
    
}
