/*
 * Declares an internal JNA callback that native code calls with a Long callbackData and a by-value
 * UniffiForeignFutureResultU32.
 */
package uniffi.solsalix_ffi

internal interface UniffiForeignFutureCompleteU32 : com.sun.jna.Callback {
    public fun callback(callbackData: Long,result: UniffiForeignFutureResultU32.UniffiByValue,
    ): Unit
}
