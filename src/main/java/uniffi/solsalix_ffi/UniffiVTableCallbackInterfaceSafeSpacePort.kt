/*
 * JNA structure with four nullable callback slots, copyable into another instance with
 * uniffiSetValue and available as a by-value UniffiByValue subclass.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * The first two slots follow the same order as in every other structure shown, with volume and
 * allocate after them.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "volume", "allocate")
internal open class UniffiVTableCallbackInterfaceSafeSpacePort(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var volume: UniffiCallbackInterfaceSafeSpacePortMethod0? = null,
    @JvmField internal var allocate: UniffiCallbackInterfaceSafeSpacePortMethod1? = null,
) : Structure() {
    /**
     * Reference copy of all four slots; the source and this instance then share the same callback
     * objects.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceSafeSpacePort) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        volume = other.volume
        allocate = other.allocate
    }

    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        volume: UniffiCallbackInterfaceSafeSpacePortMethod0? = null,
        allocate: UniffiCallbackInterfaceSafeSpacePortMethod1? = null,
    ) : UniffiVTableCallbackInterfaceSafeSpacePort(uniffiFree, uniffiClone, volume, allocate,), Structure.ByValue
}
