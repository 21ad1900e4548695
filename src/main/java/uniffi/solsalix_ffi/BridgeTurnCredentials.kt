package uniffi.solsalix_ffi

// TURN credentials: server URLs, username, password and expiry time.
data class BridgeTurnCredentials (
    var urls: kotlin.collections.List<kotlin.String>,
    var username: kotlin.String,
    var password: kotlin.String,
    var expiresAt: kotlin.ULong,
) {
    /**
     * The data class toString prints every property, the password included, so avoid logging
     * instances.
     */
    companion object
}
