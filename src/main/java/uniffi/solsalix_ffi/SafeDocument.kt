/*
 * Mutable per-document summary; because id is a ByteArray, the generated equals and hashCode
 * compare it by identity.
 */
package uniffi.solsalix_ffi

data class SafeDocument (
    var `id`: kotlin.ByteArray
    , var `name`: kotlin.String
    , var `modifiedMs`: kotlin.ULong
    , var `conflict`: kotlin.Boolean
    , var `trashDeadline`: kotlin.ULong?
    , var `group`: kotlin.String?
) {
    companion object
}
