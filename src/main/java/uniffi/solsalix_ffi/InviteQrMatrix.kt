/*
 * Pairs a size value with a flat list of dark flags for an invite QR code.
 */
package uniffi.solsalix_ffi

/**
 * QR-матрица инвайта.
 */
data class InviteQrMatrix (
    var `size`: kotlin.UInt, 
    var `dark`: List<kotlin.Boolean>
) {
    companion object
}
