package uniffi.solsalix_ffi

// Callback vtable for the LegacyCapacityAuthorizer callback interface
object uniffiCallbackInterfaceLegacyCapacityAuthorizer {
    object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Called when Rust drops its handle, so the Kotlin object is released here.
            FfiConverterTypeLegacyCapacityAuthorizer.handleMap.remove(handle)
        }
    }

    object uniffiClone : UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            return FfiConverterTypeLegacyCapacityAuthorizer.handleMap.clone(handle)
        }
    }

    object headers : UniffiCallbackInterfaceLegacyCapacityAuthorizerMethod0 {
        override fun callback(uniffiHandle: Long,url: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {
            // Looked up outside the try, so a failing lookup is not reported through the call status
            val uniffiObj = FfiConverterTypeLegacyCapacityAuthorizer.handleMap.get(uniffiHandle)

            fun makeCall() : Unit {
                // Call the method
                val uniffiResult = uniffiObj.headers(
                        FfiConverterString.lift(url)
                    )
                val uniffiLowerReturn = FfiConverterOptionalTypeLegacyCapacityHeaders.lower(uniffiResult)
                // The return buffer is written only on success; when the call fails it is left
                // untouched and the error buffer carries the message instead.
                uniffiOutReturn.setValue(uniffiLowerReturn)
            }

            fun makeCallAndHandleReturn() {
                // Call the method and write the return value; any exception is reported
                // to the Rust side as an unexpected error carrying the stack trace.
                try {
                    makeCall()
                } catch (e: Exception) {
                    // Building the message must not throw out of the catch block, so any failure
                    // while formatting the stack trace falls back to an empty string.
                    val message = try {
                        e.stackTraceToString()
                    } catch (t: Throwable) {
                        ""
                    }
                    // 2: unexpected error
                    uniffiCallStatus.code = 2
                    uniffiCallStatus.error_buf = FfiConverterString.lower(message)
                }
            }

            makeCallAndHandleReturn()
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceLegacyCapacityAuthorizer.UniffiByValue(
            uniffiFree,
            uniffiClone,
        headers,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        lib.uniffi_solsalix_ffi_fn_init_callback_vtable_legacycapacityauthorizer(vtable)
    }
}
