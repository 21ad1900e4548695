/*
 * Declares an internal JNA callback that receives callbackData and a by-value result struct
 * holding a Float and its call status.
 */
package uniffi.solsalix_ffi

internal interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    public fun callback(callbackData: Long,result: UniffiForeignFutureResultF32.UniffiByValue,
    ): Unit
}
