/*
 * Declares an internal JNA callback that native code calls with a Long callbackData and a by-value
 * UniffiForeignFutureResultU16.
 */
package uniffi.solsalix_ffi

internal interface UniffiForeignFutureCompleteU16 : com.sun.jna.Callback {
    public fun callback(callbackData: Long,result: UniffiForeignFutureResultU16.UniffiByValue,
    ): Unit
}
