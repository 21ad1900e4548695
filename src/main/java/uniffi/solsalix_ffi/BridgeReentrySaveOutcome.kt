package uniffi.solsalix_ffi

// Result of the re-entry setup save request.
enum class BridgeReentrySaveOutcome {
    SAVED,
    INVALID,
    STORAGE_UNAVAILABLE,
    WRITE_FAILED,
    ;
    /**
     * A `when` expression over this enum must cover all four outcomes or add an else branch.
     */
    companion object
}
