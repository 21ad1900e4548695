/*
 * Declares an internal JNA callback that receives callbackData and a by-value result struct
 * holding an Int and its call status.
 */
package uniffi.solsalix_ffi

internal interface UniffiForeignFutureCompleteI32 : com.sun.jna.Callback {
    public fun callback(callbackData: Long,result: UniffiForeignFutureResultI32.UniffiByValue,
    ): Unit
}
