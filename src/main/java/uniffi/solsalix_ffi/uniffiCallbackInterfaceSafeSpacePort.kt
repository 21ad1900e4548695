/*
 * Bridges Rust calls into a Kotlin SafeSpacePort object. Each method callback looks up the port
 * registered under the incoming handle in FfiConverterTypeSafeSpacePort.handleMap, lifts the raw
 * FFI arguments, calls the port, and writes any result or error back through out-parameters
 * instead of throwing. The free and clone callbacks manage entries in that same map. All four
 * objects are packed into one vtable that register passes to the native library, and Rust can
 * reach none of them until that happens.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Pointer

// Implement the foreign callback handler for SafeSpacePort
internal object uniffiCallbackInterfaceSafeSpacePort {
    internal object volume: UniffiCallbackInterfaceSafeSpacePortMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            uniffiOutReturn: RustBuffer,
            uniffiCallStatus: UniffiRustCallStatus
        ) {
            // The lookup happens before the try, so only exceptions from volume itself or from
            // lowering its result are turned into a call status here.
            val uniffiObj = FfiConverterTypeSafeSpacePort.handleMap.get(uniffiHandle)
            try {
                // The SafeVolume result is lowered into a RustBuffer and stored in the
                // out-parameter through setValue; on success the call status is not touched.
                uniffiOutReturn.setValue(FfiConverterTypeSafeVolume.lower(uniffiObj.`volume`()))
            } catch (e: Exception) {
                // 1 = expected error from the interface, 2 = unexpected failure
                if (e is SafeBridgeException) {
                    uniffiCallStatus.code = 1
                    // The typed error is serialized into error_buf by its own converter, so Rust
                    // receives the structured error rather than text.
                    uniffiCallStatus.error_buf = FfiConverterTypeSafeBridgeError.lower(e)
                } else {
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(
                        try {
                            // If building the stack trace itself throws, an empty message is sent
                            // instead, so code 2 is still reported and nothing escapes the
                            // callback.
                            e.stackTraceToString()
                        } catch (t: Throwable) {
                            ""
                        }
                    )
                }
            }
        }
    }
    internal object allocate: UniffiCallbackInterfaceSafeSpacePortMethod1 {
        override fun callback(
            `uniffiHandle`: Long,
            `descriptor`: Int,
            `through`: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus
        ) {
            val uniffiObj = FfiConverterTypeSafeSpacePort.handleMap.get(uniffiHandle)
            try {
                // The descriptor is lifted as Int and through as ULong; allocate returns nothing,
                // so nothing is written to the out-pointer.
                uniffiObj.`allocate`(FfiConverterInt.lift(`descriptor`), FfiConverterULong.lift(`through`))
            } catch (e: Exception) {
                if (e is SafeBridgeException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeSafeBridgeError.lower(e)
                } else {
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(
                        try {
                            e.stackTraceToString()
                        } catch (t: Throwable) {
                            ""
                        }
                    )
                }
            }
        }
    }
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removes only the entry for this handle from the shared map.
            FfiConverterTypeSafeSpacePort.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            // Asks the map for a new Long handle derived from the existing one and returns it to
            // Rust.
            return FfiConverterTypeSafeSpacePort.handleMap.clone(handle)
        }
    }

    /**
     * The constructor arguments are positional, so free, clone and the method callbacks must stay
     * in this order.
     */
    internal var vtable = UniffiVTableCallbackInterfaceSafeSpacePort.UniffiByValue(
        uniffiFree,
        uniffiClone,
        `volume`,
        allocate,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_solsalix_ffi_fn_init_callback_vtable_safespaceport(vtable)
    }
}
