/*
 * Declares the five operations that PurchaseDoorHandle implements over a native object; create,
 * status and unlock declare SafeBridgeException, while isOpen and lock declare none.
 */
package uniffi.solsalix_ffi

interface PurchaseDoorHandleInterface {
    
    @Throws(SafeBridgeException::class)
    fun `create`(`pin`: kotlin.String, `confirmation`: kotlin.String)
    
    fun `isOpen`(): kotlin.Boolean
    
    fun `lock`()
    
    @Throws(SafeBridgeException::class)
    fun `status`(): PurchaseDoorStatus
    
    @Throws(SafeBridgeException::class)
    fun `unlock`(`pin`: kotlin.String): kotlin.Boolean
    
    companion object
}
