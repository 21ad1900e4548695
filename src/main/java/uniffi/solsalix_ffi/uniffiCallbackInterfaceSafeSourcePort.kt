/*
 * Routes native calls on a SafeSourcePort to its Kotlin implementation. register hands vtable to
 * the native library, and each callback resolves its handle in
 * FfiConverterTypeSafeSourcePort.handleMap, lifts its arguments, runs the method and lowers the
 * result into the out parameter. uniffiFree and uniffiClone manage entries in the same map.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceSafeSourcePort {
    internal var vtable: UniffiVTableCallbackInterfaceSafeSourcePort.UniffiByValue =
        UniffiVTableCallbackInterfaceSafeSourcePort.UniffiByValue(
            uniffiFree,
            uniffiClone,
            read,
            releaseStream,
        )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_solsalix_ffi_fn_init_callback_vtable_safesourceport(vtable)
    }

    object read : UniffiCallbackInterfaceSafeSourcePortMethod0 {
        /**
         * maximum comes in as a signed Int and is lifted to UInt before read; the returned
         * ByteArray is lowered into the out RustBuffer, and a SafeBridgeException is lowered by
         * FfiConverterTypeSafeBridgeError.
         */
        override fun callback(uniffiHandle: Long,maximum: Int,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {                val uniffiObject = FfiConverterTypeSafeSourcePort.handleMap.get(uniffiHandle)
        val makeCall = { ->
            uniffiObject.read(FfiConverterUInt.lift(maximum))
        }
        val writeReturn = { value: ByteArray -> uniffiOutReturn.setValue(FfiConverterByteArray.lower(value)) }
        uniffiTraitInterfaceCallWithError(uniffiCallStatus, makeCall, writeReturn, { e: SafeBridgeException -> FfiConverterTypeSafeBridgeError.lower(e) })
        }
    }

    object releaseStream : UniffiCallbackInterfaceSafeSourcePortMethod1 {
        /**
         * Returns Unit with no error lowering, so the out Pointer is left untouched.
         */
        override fun callback(uniffiHandle: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {                val uniffiObject = FfiConverterTypeSafeSourcePort.handleMap.get(uniffiHandle)
        val makeCall = { ->
            uniffiObject.releaseStream()
        }
        val writeReturn = { _: Unit -> Unit }
        uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }


    /**
     * Removes the handle's entry from handleMap, the map that read and releaseStream look up.
     */
    object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeSafeSourcePort.handleMap.remove(handle)
        }
    }

    /**
     * Returns the new handle that handleMap.clone gives for the one passed in.
     */
    object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            return FfiConverterTypeSafeSourcePort.handleMap.clone(handle)
        }
    }
}
