/*
 * Mutable record of one document's metadata; its ByteArray fields make the generated equals and
 * hashCode compare those fields by reference.
 */
package uniffi.solsalix_ffi

data class SafeDetails (
    var `document`: kotlin.ByteArray
    , var `version`: kotlin.ByteArray
    , var `representation`: kotlin.ByteArray
    , var `name`: kotlin.String
    , var `mediaType`: kotlin.String
    , var `size`: kotlin.ULong
    , var `modifiedMs`: kotlin.ULong
    , var `trashDeadline`: kotlin.ULong?
) {
    companion object
}
