/*
 * Declares an internal JNA callback that native code calls with a Long callbackData and a by-value
 * UniffiForeignFutureResultU64.
 */
package uniffi.solsalix_ffi

internal interface UniffiForeignFutureCompleteU64 : com.sun.jna.Callback {
    public fun callback(callbackData: Long,result: UniffiForeignFutureResultU64.UniffiByValue,
    ): Unit
}
