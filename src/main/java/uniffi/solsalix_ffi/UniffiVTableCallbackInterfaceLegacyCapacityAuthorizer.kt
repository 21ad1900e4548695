/*
 * JNA structure of three nullable callback fields, free, clone and headers, in a fixed order, with
 * a by-value variant of the same layout.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * JNA lays out fields in this order, so it must match the native struct.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "headers")
internal open class UniffiVTableCallbackInterfaceLegacyCapacityAuthorizer(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var headers: UniffiCallbackInterfaceLegacyCapacityAuthorizerMethod0? = null,
) : Structure()  {

    /**
     * Copies each of the three callback fields from other into this instance.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceLegacyCapacityAuthorizer) {
        this.uniffiFree = other.uniffiFree
        this.uniffiClone = other.uniffiClone
        this.headers = other.headers
    }

    /**
     * Structure.ByValue makes JNA pass this layout by value instead of by pointer.
     */
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        headers: UniffiCallbackInterfaceLegacyCapacityAuthorizerMethod0? = null,
    ): UniffiVTableCallbackInterfaceLegacyCapacityAuthorizer(uniffiFree, uniffiClone, headers), Structure.ByValue
}
