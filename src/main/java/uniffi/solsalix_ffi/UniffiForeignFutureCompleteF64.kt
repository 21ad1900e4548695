/*
 * Declares an internal JNA callback that receives callbackData and a by-value result struct
 * holding a Double and its call status.
 */
package uniffi.solsalix_ffi

internal interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    public fun callback(callbackData: Long,result: UniffiForeignFutureResultF64.UniffiByValue,
    ): Unit
}
