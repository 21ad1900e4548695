/*
 * Routes calls that the native library makes on a SafePlatformPort back into a Kotlin
 * implementation. register hands vtable, a table of callback objects, to the native library. Each
 * callback looks up the Kotlin object for its handle in FfiConverterTypeSafePlatformPort.handleMap
 * and lifts the native arguments with FfiConverter types. It then runs the method inside
 * uniffiTraitInterfaceCall or uniffiTraitInterfaceCallWithError with the call status, and writes
 * the lowered result into the out parameter. uniffiFree and uniffiClone act on entries of that
 * same map, so every handle a callback receives is resolved through it.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Pointer
import com.sun.jna.ptr.ByteByReference
import com.sun.jna.ptr.IntByReference

internal object uniffiCallbackInterfaceSafePlatformPort {
    /**
     * Declared var and built from the singleton callback objects below, so register passes
     * whatever table it holds at the time of the call.
     */
    internal var vtable: UniffiVTableCallbackInterfaceSafePlatformPort.UniffiByValue =
        UniffiVTableCallbackInterfaceSafePlatformPort.UniffiByValue(
            uniffiFree,
            uniffiClone,
            privateDirectoryDescriptor,
            elapsedMillis,
            wallMillis,
            wake,
            createBinding,
            unwrapBinding,
            retireBindings,
        )

    /**
     * Gives the native library the table built above; it takes no handle, so it covers the
     * interface as a whole rather than one object.
     */
    internal fun register(lib: UniffiLib) {
        lib.uniffi_solsalix_ffi_fn_init_callback_vtable_safeplatformport(vtable)
    }

    object privateDirectoryDescriptor : UniffiCallbackInterfaceSafePlatformPortMethod0 {
        /**
         * FfiConverterInt lowers the Int result, which is stored in the IntByReference out slot; a
         * SafeBridgeException thrown by the call is instead lowered by
         * FfiConverterTypeSafeBridgeError for the call status.
         */
        override fun callback(uniffiHandle: Long,uniffiOutReturn: IntByReference,uniffiCallStatus: UniffiRustCallStatus,) {                val uniffiObject = FfiConverterTypeSafePlatformPort.handleMap.get(uniffiHandle)
        val makeCall = { ->
            uniffiObject.privateDirectoryDescriptor()
        }
        val writeReturn = { value: Int -> uniffiOutReturn.setValue(FfiConverterInt.lower(value)) }
        uniffiTraitInterfaceCallWithError(uniffiCallStatus, makeCall, writeReturn, { e: SafeBridgeException -> FfiConverterTypeSafeBridgeError.lower(e) })
        }
    }

    object elapsedMillis : UniffiCallbackInterfaceSafePlatformPortMethod1 {
        /**
         * Runs through uniffiTraitInterfaceCall with no error lowering, unlike the
         * SafeBridgeException-mapped callbacks; FfiConverterOptionalULong keeps a null ULong as
         * absent when it is written into the RustBuffer.
         */
        override fun callback(uniffiHandle: Long,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {                val uniffiObject = FfiConverterTypeSafePlatformPort.handleMap.get(uniffiHandle)
        val makeCall = { ->
            uniffiObject.elapsedMillis()
        }
        val writeReturn = { value: ULong? -> uniffiOutReturn.setValue(FfiConverterOptionalULong.lower(value)) }
        uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    object wallMillis : UniffiCallbackInterfaceSafePlatformPortMethod2 {
        /**
         * Same shape as elapsedMillis, but with a signed Long? lowered by
         * FfiConverterOptionalLong.
         */
        override fun callback(uniffiHandle: Long,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {                val uniffiObject = FfiConverterTypeSafePlatformPort.handleMap.get(uniffiHandle)
        val makeCall = { ->
            uniffiObject.wallMillis()
        }
        val writeReturn = { value: Long? -> uniffiOutReturn.setValue(FfiConverterOptionalLong.lower(value)) }
        uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    object wake : UniffiCallbackInterfaceSafePlatformPortMethod3 {
        /**
         * Nothing is returned, so writeReturn ignores its Unit and the out Pointer is never
         * written.
         */
        override fun callback(uniffiHandle: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {                val uniffiObject = FfiConverterTypeSafePlatformPort.handleMap.get(uniffiHandle)
        val makeCall = { ->
            uniffiObject.wake()
        }
        val writeReturn = { _: Unit -> Unit }
        uniffiTraitInterfaceCall(uniffiCallStatus, makeCall, writeReturn)
        }
    }

    object createBinding : UniffiCallbackInterfaceSafePlatformPortMethod4 {
        /**
         * Each RustBuffer argument is lifted to a ByteArray, and generation is lifted from its raw
         * Long to ULong before the call, so the Kotlin method sees unsigned values; the returned
         * ByteArray is lowered back into the out RustBuffer.
         */
        override fun callback(uniffiHandle: Long,safe: RustBuffer.ByValue,generation: Long,binding: RustBuffer.ByValue,device: RustBuffer.ByValue,aad: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {                val uniffiObject = FfiConverterTypeSafePlatformPort.handleMap.get(uniffiHandle)
        val makeCall = { ->
            uniffiObject.createBinding(FfiConverterByteArray.lift(safe), FfiConverterULong.lift(generation), FfiConverterByteArray.lift(binding), FfiConverterByteArray.lift(device), FfiConverterByteArray.lift(aad))
        }
        val writeReturn = { value: ByteArray -> uniffiOutReturn.setValue(FfiConverterByteArray.lower(value)) }
        uniffiTraitInterfaceCallWithError(uniffiCallStatus, makeCall, writeReturn, { e: SafeBridgeException -> FfiConverterTypeSafeBridgeError.lower(e) })
        }
    }

    object unwrapBinding : UniffiCallbackInterfaceSafePlatformPortMethod5 {
        /**
         * transfer arrives as a Long and is lifted by FfiConverterTypeSafeDeviceTransfer; the
         * method returns Unit, so nothing is written to the out Pointer, while a
         * SafeBridgeException is lowered for the call status.
         */
        override fun callback(uniffiHandle: Long,safe: RustBuffer.ByValue,generation: Long,binding: RustBuffer.ByValue,envelope: RustBuffer.ByValue,aad: RustBuffer.ByValue,transfer: Long,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {                val uniffiObject = FfiConverterTypeSafePlatformPort.handleMap.get(uniffiHandle)
        val makeCall = { ->
            uniffiObject.unwrapBinding(FfiConverterByteArray.lift(safe), FfiConverterULong.lift(generation), FfiConverterByteArray.lift(binding), FfiConverterByteArray.lift(envelope), FfiConverterByteArray.lift(aad), FfiConverterTypeSafeDeviceTransfer.lift(transfer))
        }
        val writeReturn = { _: Unit -> Unit }
        uniffiTraitInterfaceCallWithError(uniffiCallStatus, makeCall, writeReturn, { e: SafeBridgeException -> FfiConverterTypeSafeBridgeError.lower(e) })
        }
    }

    object retireBindings : UniffiCallbackInterfaceSafePlatformPortMethod6 {
        /**
         * selected is optional and lifts to null when absent; FfiConverterBoolean lowers the
         * Boolean result to fit the single-byte ByteByReference out slot.
         */
        override fun callback(uniffiHandle: Long,safe: RustBuffer.ByValue,selected: RustBuffer.ByValue,uniffiOutReturn: ByteByReference,uniffiCallStatus: UniffiRustCallStatus,) {                val uniffiObject = FfiConverterTypeSafePlatformPort.handleMap.get(uniffiHandle)
        val makeCall = { ->
            uniffiObject.retireBindings(FfiConverterByteArray.lift(safe), FfiConverterOptionalByteArray.lift(selected))
        }
        val writeReturn = { value: Boolean -> uniffiOutReturn.setValue(FfiConverterBoolean.lower(value)) }
        uniffiTraitInterfaceCallWithError(uniffiCallStatus, makeCall, writeReturn, { e: SafeBridgeException -> FfiConverterTypeSafeBridgeError.lower(e) })
        }
    }


    /**
     * Drops the handle's entry from the shared handleMap used by every callback above.
     */
    object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeSafePlatformPort.handleMap.remove(handle)
        }
    }

    /**
     * Returns whatever handleMap.clone gives for the handle, as the Long the native side receives.
     */
    object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            return FfiConverterTypeSafePlatformPort.handleMap.clone(handle)
        }
    }
}
