package uniffi.solsalix_ffi

/**
 * A foreign-implemented view of the storage space the safe writes into.
 */
public interface SafeSpacePort {
    @Throws(SafeBridgeException::class)
    fun `volume`(): SafeVolume

    @Throws(SafeBridgeException::class)
    fun `allocate`(`descriptor`: Int, `through`: ULong)

    companion object
}
