/*
 * Kotlin implements these callbacks for the core. Some report values (an Int descriptor and
 * nullable clock readings); the others act on key bindings for a given safe, named by byte arrays.
 * Only elapsedMillis, wallMillis and wake declare no SafeBridgeException.
 */
package uniffi.solsalix_ffi

/**
 * A foreign-implemented port: the Android side of the safe (private directory, clocks, key binding).
 */
interface SafePlatformPort {
    @Throws(SafeBridgeException::class)
    fun privateDirectoryDescriptor(): Int

    fun elapsedMillis(): kotlin.ULong?

    fun wallMillis(): kotlin.Long?

    fun `wake`()

    @Throws(SafeBridgeException::class)
    fun `createBinding`(`safe`: kotlin.ByteArray, `generation`: kotlin.ULong, `binding`: kotlin.ByteArray, `device`: kotlin.ByteArray, `aad`: kotlin.ByteArray): kotlin.ByteArray

    @Throws(SafeBridgeException::class)
    fun `unwrapBinding`(`safe`: kotlin.ByteArray, `generation`: kotlin.ULong, `binding`: kotlin.ByteArray, `envelope`: kotlin.ByteArray, `aad`: kotlin.ByteArray, `transfer`: SafeDeviceTransfer)

    @Throws(SafeBridgeException::class)
    fun `retireBindings`(`safe`: kotlin.ByteArray, `selected`: kotlin.ByteArray?): kotlin.Boolean

    companion object
}
