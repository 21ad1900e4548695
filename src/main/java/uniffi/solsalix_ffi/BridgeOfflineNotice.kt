package uniffi.solsalix_ffi

/**
 * Notices shown when a send is queued while offline.
 */
enum class BridgeOfflineNotice {
    /**
     * A message was queued.
     */
    MESSAGE_QUEUED,
    /**
     * A priority message was queued.
     */
    PRIORITY_QUEUED;

    /**
     * Empty. valueOf accepts only these two names and otherwise throws IllegalArgumentException.
     */
    companion object
}
