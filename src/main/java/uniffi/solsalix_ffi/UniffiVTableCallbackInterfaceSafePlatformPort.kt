/*
 * Groups nine nullable callback fields into a JNA structure for native code, in two forms: the
 * open class, which uniffiSetValue can copy into, and a UniffiByValue subclass that is passed by
 * value. A field left null is written to native memory as a null pointer.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * The annotation, not the order in which the properties are declared, fixes the native field
 * offsets. Adding a slot means adding it here, in both constructors and in uniffiSetValue, so that
 * copies stay complete.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "privateDirectoryDescriptor", "elapsedMillis", "wallMillis", "wake", "createBinding", "unwrapBinding", "retireBindings")
internal open class UniffiVTableCallbackInterfaceSafePlatformPort(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var privateDirectoryDescriptor: UniffiCallbackInterfaceSafePlatformPortMethod0? = null,
    @JvmField internal var elapsedMillis: UniffiCallbackInterfaceSafePlatformPortMethod1? = null,
    @JvmField internal var wallMillis: UniffiCallbackInterfaceSafePlatformPortMethod2? = null,
    @JvmField internal var wake: UniffiCallbackInterfaceSafePlatformPortMethod3? = null,
    @JvmField internal var createBinding: UniffiCallbackInterfaceSafePlatformPortMethod4? = null,
    @JvmField internal var unwrapBinding: UniffiCallbackInterfaceSafePlatformPortMethod5? = null,
    @JvmField internal var retireBindings: UniffiCallbackInterfaceSafePlatformPortMethod6? = null,
) : Structure() {
    /**
     * Assigns each of the nine fields from other in turn, so both instances share the same
     * callback objects rather than duplicates. Call write() or pass the structure to native code
     * before relying on the copied values on the native side.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceSafePlatformPort) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        privateDirectoryDescriptor = other.privateDirectoryDescriptor
        elapsedMillis = other.elapsedMillis
        wallMillis = other.wallMillis
        wake = other.wake
        createBinding = other.createBinding
        unwrapBinding = other.unwrapBinding
        retireBindings = other.retireBindings
    }

    /**
     * Holds the same fields, but the ByValue marker tells JNA to pass the structure's bytes
     * directly rather than a pointer to them.
     */
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        privateDirectoryDescriptor: UniffiCallbackInterfaceSafePlatformPortMethod0? = null,
        elapsedMillis: UniffiCallbackInterfaceSafePlatformPortMethod1? = null,
        wallMillis: UniffiCallbackInterfaceSafePlatformPortMethod2? = null,
        wake: UniffiCallbackInterfaceSafePlatformPortMethod3? = null,
        createBinding: UniffiCallbackInterfaceSafePlatformPortMethod4? = null,
        unwrapBinding: UniffiCallbackInterfaceSafePlatformPortMethod5? = null,
        retireBindings: UniffiCallbackInterfaceSafePlatformPortMethod6? = null,
    ) : UniffiVTableCallbackInterfaceSafePlatformPort(uniffiFree, uniffiClone, privateDirectoryDescriptor, elapsedMillis, wallMillis, wake, createBinding, unwrapBinding, retireBindings,), Structure.ByValue
}
