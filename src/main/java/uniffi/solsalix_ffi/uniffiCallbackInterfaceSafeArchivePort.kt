/*
 * Lets Rust call into a Kotlin SafeArchivePort implementation. Each nested callback object takes
 * the handle Rust passes and looks up the Kotlin object in
 * FfiConverterTypeSafeArchivePort.handleMap. It then lifts the raw FFI arguments into Kotlin
 * types, calls the matching method and lowers any result into the out parameter Rust supplied.
 * Failures are recorded in uniffiCallStatus rather than thrown back across the boundary. All nine
 * objects are gathered into vtable, which register hands to the native library, so Rust can only
 * reach these callbacks after register has run.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference

public object uniffiCallbackInterfaceSafeArchivePort {
    /**
     * Rust calls this when it drops its reference; removing the handle means the map no longer
     * holds the Kotlin object for it.
     */
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeSafeArchivePort.handleMap.remove(handle)
        }
    }

    /**
     * Rust calls this to duplicate a reference; the returned handle comes from handleMap.clone and
     * is later released by its own uniffiFree call.
     */
    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            return FfiConverterTypeSafeArchivePort.handleMap.clone(handle)
        }
    }

    internal object read : UniffiCallbackInterfaceSafeArchivePortMethod0 {
        override fun callback(
            uniffiHandle: Long,
            maximum: Int,
            uniffiOutReturn: RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSafeArchivePort.handleMap.get(uniffiHandle)
            // The call is wrapped in a lambda so uniffiTraitInterfaceCallWithError decides when it
            // runs and can catch what it throws.
            val makeCall = {
                uniffiObj.`read`(FfiConverterUInt.lift(maximum))
            }
            // The returned bytes are lowered into a RustBuffer and stored in uniffiOutReturn, the
            // slot Rust reads the result from.
            val writeReturn = { value: kotlin.ByteArray -> uniffiOutReturn.setValue(FfiConverterByteArray.lower(value)) }
            // Runs makeCall and hands a success value to writeReturn; a SafeBridgeException is
            // lowered through FfiConverterTypeSafeBridgeError into the call status.
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                makeCall,
                writeReturn,
                { e: SafeBridgeException -> FfiConverterTypeSafeBridgeError.lower(e) }
            )
        }
    }
    internal object write : UniffiCallbackInterfaceSafeArchivePortMethod1 {
        override fun callback(
            uniffiHandle: Long,
            bytes: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSafeArchivePort.handleMap.get(uniffiHandle)
            val makeCall = {
                uniffiObj.`write`(FfiConverterByteArray.lift(bytes))
            }
            // write returns Unit, so nothing is stored and uniffiOutReturn is left untouched.
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                makeCall,
                writeReturn,
                { e: SafeBridgeException -> FfiConverterTypeSafeBridgeError.lower(e) }
            )
        }
    }
    internal object seek : UniffiCallbackInterfaceSafeArchivePortMethod2 {
        override fun callback(
            uniffiHandle: Long,
            offset: Long,
            origin: Byte,
            uniffiOutReturn: LongByReference,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSafeArchivePort.handleMap.get(uniffiHandle)
            // Rust passes origin as a raw Byte; it is lifted as a UByte, so the method receives it
            // unsigned.
            val makeCall = {
                uniffiObj.`seek`(FfiConverterLong.lift(offset), FfiConverterUByte.lift(origin))
            }
            // The ULong position goes through FfiConverterULong.lower into the Long the
            // LongByReference holds.
            val writeReturn = { value: ULong -> uniffiOutReturn.setValue(FfiConverterULong.lower(value)) }
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                makeCall,
                writeReturn,
                { e: SafeBridgeException -> FfiConverterTypeSafeBridgeError.lower(e) }
            )
        }
    }
    internal object durableFlush : UniffiCallbackInterfaceSafeArchivePortMethod3 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSafeArchivePort.handleMap.get(uniffiHandle)
            val makeCall = {
                uniffiObj.`durableFlush`()
            }
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                makeCall,
                writeReturn,
                { e: SafeBridgeException -> FfiConverterTypeSafeBridgeError.lower(e) }
            )
        }
    }
    internal object commit : UniffiCallbackInterfaceSafeArchivePortMethod4 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSafeArchivePort.handleMap.get(uniffiHandle)
            val makeCall = {
                uniffiObj.`commit`()
            }
            val writeReturn = { _: Unit -> Unit }
            uniffiTraitInterfaceCallWithError(
                uniffiCallStatus,
                makeCall,
                writeReturn,
                { e: SafeBridgeException -> FfiConverterTypeSafeBridgeError.lower(e) }
            )
        }
    }
    internal object abort : UniffiCallbackInterfaceSafeArchivePortMethod5 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSafeArchivePort.handleMap.get(uniffiHandle)
            val makeCall = {
                uniffiObj.`abort`()
            }
            val writeReturn = { _: Unit -> Unit }
            // Unlike read, write, seek, durableFlush and commit, abort passes no error lowering,
            // so it has no typed SafeBridgeException path to Rust.
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }
    internal object releaseStream : UniffiCallbackInterfaceSafeArchivePortMethod6 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeSafeArchivePort.handleMap.get(uniffiHandle)
            val makeCall = {
                uniffiObj.`releaseStream`()
            }
            val writeReturn = { _: Unit -> Unit }
            // releaseStream also uses the plain call path with no error lowering.
            uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    /**
     * The argument order must match the native struct: free, then clone, then Method0 (read)
     * through Method6 (releaseStream). Keeping the vtable in a field of this object keeps it
     * reachable after register passes it to native code.
     */
    internal var vtable = UniffiVTableCallbackInterfaceSafeArchivePort.UniffiByValue(
        uniffiFree,
        uniffiClone,
        read,
        write,
        seek,
        durableFlush,
        commit,
        abort,
        releaseStream,
    )

    // Registers the foreign callback with the Rust side.
    // This method is generated for each callback interface.
    internal fun register(lib: UniffiLib) {
        // Gives the native library the vtable it uses to dispatch every SafeArchivePort call to
        // the objects above.
        lib.uniffi_solsalix_ffi_fn_init_callback_vtable_safearchiveport(vtable)
    }
}
