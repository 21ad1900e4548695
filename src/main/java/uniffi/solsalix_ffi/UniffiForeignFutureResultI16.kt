/*
 * Defines a JNA struct that carries a Short returnValue and its call status, with a ByValue
 * subclass that JNA passes by value.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * Field order fixes the native layout, so keep returnValue before callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI16(
    @JvmField internal var returnValue: Short = 0.toShort(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {

    /**
     * The default callStatus is a new UniffiRustCallStatus.ByValue on each construction, never a
     * shared one.
     */
    class UniffiByValue(
        returnValue: Short = 0.toShort(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureResultI16(returnValue, callStatus), Structure.ByValue

    /**
     * Copies the Short value and makes callStatus point at the same object as other's.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultI16) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
}
