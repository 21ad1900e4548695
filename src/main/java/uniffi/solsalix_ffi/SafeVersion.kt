package uniffi.solsalix_ffi

/**
 * One stored version of a safe document.
 */
data class SafeVersion (
      var `size`: ULong
    , var `mediaType`: String
    , var `version`: ByteArray
    , var `representation`: ByteArray
    , var `ordinal`: ULong
    , var `createdMs`: ULong
    , var `preferred`: Boolean
) {
    companion object
}
