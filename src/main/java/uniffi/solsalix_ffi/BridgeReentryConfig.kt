package uniffi.solsalix_ffi

// Settings snapshot for the re-entry gesture.
data class BridgeReentryConfig (
    var enabled: kotlin.Boolean,
    var configured: kotlin.Boolean,
    var startClicks: kotlin.UByte,
    var numbers: kotlin.ByteArray,
    var endClicks: kotlin.UByte,
) {
    /**
     * Data class equality compares the ByteArray numbers by identity, so equal contents can still
     * compare unequal.
     */
    companion object
}
