/*
 * Declares an internal JNA callback that native code calls with a Long callbackData and a by-value
 * UniffiForeignFutureResultVoid.
 */
package uniffi.solsalix_ffi

internal interface UniffiForeignFutureCompleteVoid : com.sun.jna.Callback {
    public fun callback(callbackData: Long,result: UniffiForeignFutureResultVoid.UniffiByValue,
    ): Unit
}
