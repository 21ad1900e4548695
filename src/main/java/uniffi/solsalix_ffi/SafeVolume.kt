package uniffi.solsalix_ffi

/**
 * Space on the volume a Kotlin SafeSpacePort reports.
 */
data class SafeVolume (
      var `capacity`: ULong
    , var `available`: ULong
    , var `allocationUnit`: ULong
) {
    companion object
}
