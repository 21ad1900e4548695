/*
 * Record of configured and open flags plus an unsigned waitMs value.
 */
package uniffi.solsalix_ffi

data class PurchaseDoorStatus (
    var `configured`: kotlin.Boolean, 
    var `open`: kotlin.Boolean, 
    var `waitMs`: kotlin.ULong, 
) {
    companion object
}
