package uniffi.solsalix_ffi

/** A call-delivery grant. */
public data class BridgeCallDeliveryGrant(
    /** The opaque grant bytes. */
    public var `opaque`: kotlin.ByteArray,
    /** Milliseconds until the grant expires. */
    public var `remainingMillis`: kotlin.ULong,
) {
    /**
     * Data equality compares opaque by array reference, so copies with equal bytes differ.
     */
    public companion object
}
