/*
 * Declares a JNA callback that takes a single Long handle and returns nothing;
 * UniffiForeignFutureDroppedCallbackStruct holds one in its free field.
 */
package uniffi.solsalix_ffi

public interface UniffiForeignFutureDroppedCallback : com.sun.jna.Callback {
    public fun callback(handle: Long,
    ): Unit
}
