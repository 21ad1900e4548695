/*
 * Holds two mutable strings, authorization and dpop, as one record.
 */
package uniffi.solsalix_ffi

data class LegacyCapacityHeaders (
    var `authorization`: kotlin.String, 
    var `dpop`: kotlin.String, 
) {
    companion object
}
