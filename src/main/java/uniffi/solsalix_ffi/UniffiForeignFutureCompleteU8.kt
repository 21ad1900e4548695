/*
 * Declares an internal JNA callback that native code calls with a Long callbackData and a by-value
 * UniffiForeignFutureResultU8.
 */
package uniffi.solsalix_ffi

internal interface UniffiForeignFutureCompleteU8 : com.sun.jna.Callback {
    public fun callback(callbackData: Long,result: UniffiForeignFutureResultU8.UniffiByValue,
    ): Unit
}
