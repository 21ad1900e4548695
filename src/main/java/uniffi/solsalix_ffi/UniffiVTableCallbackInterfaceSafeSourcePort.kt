/*
 * Four-slot JNA structure of nullable callbacks, in a base form and a UniffiByValue form that JNA
 * passes by value.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * Having only four slots, releaseStream sits at a different native offset here than in the
 * nine-slot archive structure.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "read", "releaseStream")
internal open class UniffiVTableCallbackInterfaceSafeSourcePort(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var read: UniffiCallbackInterfaceSafeSourcePortMethod0? = null,
    @JvmField internal var releaseStream: UniffiCallbackInterfaceSafeSourcePortMethod1? = null,
) : Structure() {
    /**
     * Copies the four references; native memory is unchanged until the structure is written.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceSafeSourcePort) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        read = other.read
        releaseStream = other.releaseStream
    }

    /**
     * Forwards all four arguments to the base constructor in annotation order.
     */
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        read: UniffiCallbackInterfaceSafeSourcePortMethod0? = null,
        releaseStream: UniffiCallbackInterfaceSafeSourcePortMethod1? = null,
    ) : UniffiVTableCallbackInterfaceSafeSourcePort(uniffiFree, uniffiClone, read, releaseStream,), Structure.ByValue
}
