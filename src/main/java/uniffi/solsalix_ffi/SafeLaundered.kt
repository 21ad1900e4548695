package uniffi.solsalix_ffi

/**
 * The result of the metadata laundry: the cleaned bytes and what was done.
 */
data class SafeLaundered (
      var `bytes`: ByteArray
    , var `removed`: List<String>
    , var `kept`: List<String>
    , var `unchecked`: List<String>
    , var `warnings`: List<String>
    , var `reencoded`: Boolean
) {
    companion object
}
