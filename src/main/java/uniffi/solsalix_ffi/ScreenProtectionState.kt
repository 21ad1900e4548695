package uniffi.solsalix_ffi

/**
 * Whether screen capture protection is on, with a hint for the platform.
 */
data class ScreenProtectionState (
      var `active`: Boolean
    , var `platformHint`: String
) {
    companion object
}
