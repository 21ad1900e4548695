package uniffi.solsalix_ffi

/**
 * Runs a Kotlin port method for Rust. Any exception becomes code 2 with its text.
 */
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        uniffiTraitInterfacePanic(callStatus, e)
    }
}

/**
 * As uniffiTraitInterfaceCall, but an exception of the port's error type becomes code 1 with the
 * lowered error.
 */
internal inline fun <T, reified E : Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    try {
        writeReturn(makeCall())
    } catch (e: Exception) {
        if (e is E) {
            callStatus.code = 1
            callStatus.error_buf = lowerError(e)
        } else {
            uniffiTraitInterfacePanic(callStatus, e)
        }
    }
}

internal fun uniffiTraitInterfacePanic(callStatus: UniffiRustCallStatus, e: Exception) {
    callStatus.code = 2
    callStatus.error_buf = FfiConverterString.lower(runCatching { e.stackTraceToString() }.getOrDefault(""))
}
