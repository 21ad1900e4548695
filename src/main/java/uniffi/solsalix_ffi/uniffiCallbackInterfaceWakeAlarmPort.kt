/*
 * Bridges Rust calls into a Kotlin WakeAlarmPort object. Rust calls schedule and processing with a
 * handle, which is resolved through FfiConverterTypeWakeAlarmPort.handleMap to the registered
 * port. The raw arguments are lifted to Kotlin types, and the port method is called. Neither
 * method produces a value, so the only thing written back is a call status and an error buffer
 * when the port throws. Free and clone edit entries in the same map. register must pass the
 * assembled vtable to the native library before Rust can call any of these callbacks.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Pointer

// Implement the foreign callback handler for WakeAlarmPort
internal object uniffiCallbackInterfaceWakeAlarmPort {
    internal object schedule: UniffiCallbackInterfaceWakeAlarmPortMethod0 {
        override fun callback(
            `uniffiHandle`: Long,
            `generation`: Long,
            `deadlineElapsedMillis`: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus
        ) {
            // The handle lookup is outside the try, so only exceptions raised by schedule itself
            // are mapped to a status code below.
            val uniffiObj = FfiConverterTypeWakeAlarmPort.handleMap.get(uniffiHandle)
            try {
                // generation and deadlineElapsedMillis cross the FFI as signed Longs and are
                // lifted to ULong before schedule sees them; success leaves the status unmodified.
                uniffiObj.`schedule`(FfiConverterULong.lift(`generation`), FfiConverterULong.lift(`deadlineElapsedMillis`))
            } catch (e: Exception) {
                // 1 = expected error from the interface, 2 = unexpected failure
                if (e is WakeAlarmException) {
                    uniffiCallStatus.code = 1
                    // A WakeAlarmException is serialized by its own converter into error_buf so
                    // the typed error reaches Rust intact.
                    uniffiCallStatus.error_buf = FfiConverterTypeWakeAlarmError.lower(e)
                } else {
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(
                        try {
                            // An empty message replaces the trace if producing it throws, so the
                            // code-2 status is still set.
                            e.stackTraceToString()
                        } catch (t: Throwable) {
                            ""
                        }
                    )
                }
            }
        }
    }
    internal object processing: UniffiCallbackInterfaceWakeAlarmPortMethod1 {
        override fun callback(
            `uniffiHandle`: Long,
            `generation`: Long,
            `active`: Byte,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus
        ) {
            val uniffiObj = FfiConverterTypeWakeAlarmPort.handleMap.get(uniffiHandle)
            try {
                // active arrives as a Byte and is lifted to Boolean; generation is lifted to ULong
                // as in schedule.
                uniffiObj.`processing`(FfiConverterULong.lift(`generation`), FfiConverterBoolean.lift(`active`))
            } catch (e: Exception) {
                if (e is WakeAlarmException) {
                    uniffiCallStatus.code = 1
                    uniffiCallStatus.error_buf = FfiConverterTypeWakeAlarmError.lower(e)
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
            // Drops only this handle's entry from the shared map.
            FfiConverterTypeWakeAlarmPort.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            // Returns a new Long handle obtained from the map for the existing entry.
            return FfiConverterTypeWakeAlarmPort.handleMap.clone(handle)
        }
    }

    /**
     * The vtable takes its callbacks by position: free, clone, then schedule and processing,
     * matching the constructor's parameter order.
     */
    internal var vtable = UniffiVTableCallbackInterfaceWakeAlarmPort.UniffiByValue(
        uniffiFree,
        uniffiClone,
        `schedule`,
        processing,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_solsalix_ffi_fn_init_callback_vtable_wakealarmport(vtable)
    }
}
