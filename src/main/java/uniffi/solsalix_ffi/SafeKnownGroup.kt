package uniffi.solsalix_ffi

/**
 * A group the safe can file documents under.
 */
data class SafeKnownGroup (
      var `id`: String
    , var `name`: String
) {
    companion object
}
