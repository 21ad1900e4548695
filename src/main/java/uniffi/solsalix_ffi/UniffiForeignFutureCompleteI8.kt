/*
 * Declares an internal JNA callback that native code calls with a Long callbackData and a by-value
 * UniffiForeignFutureResultI8.
 */
package uniffi.solsalix_ffi

internal interface UniffiForeignFutureCompleteI8 : com.sun.jna.Callback {
    public fun callback(callbackData: Long,result: UniffiForeignFutureResultI8.UniffiByValue,
    ): Unit
}
