package uniffi.solsalix_ffi

// Setup-save outcome plus a config snapshot.
data class BridgeReentrySaveResult (
    var outcome: BridgeReentrySaveOutcome,
    var config: BridgeReentryConfig,
) {
    /**
     * config is non-null, so a snapshot comes back even when the outcome is not SAVED.
     */
    companion object
}
