/*
 * Declares an internal JNA callback that receives callbackData and a by-value result struct
 * holding a Long and its call status.
 */
package uniffi.solsalix_ffi

internal interface UniffiForeignFutureCompleteI64 : com.sun.jna.Callback {
    public fun callback(callbackData: Long,result: UniffiForeignFutureResultI64.UniffiByValue,
    ): Unit
}
