/*
 * Declares an internal JNA callback that native code calls with a Long callbackData and a by-value
 * UniffiForeignFutureResultRustBuffer.
 */
package uniffi.solsalix_ffi

internal interface UniffiForeignFutureCompleteRustBuffer : com.sun.jna.Callback {
    public fun callback(callbackData: Long,result: UniffiForeignFutureResultRustBuffer.UniffiByValue,
    ): Unit
}
