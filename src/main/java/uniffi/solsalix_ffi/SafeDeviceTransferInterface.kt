/*
 * Contract that SafeDeviceTransfer implements; its provide forwards a byte array to native code.
 */
package uniffi.solsalix_ffi

interface SafeDeviceTransferInterface {
    
    fun `provide`(`bytes`: kotlin.ByteArray)
    
    companion object
}
