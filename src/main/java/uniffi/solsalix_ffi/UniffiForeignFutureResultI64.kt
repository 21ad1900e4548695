/*
 * Defines a JNA struct that carries a Long returnValue and its call status, with a ByValue
 * subclass that JNA passes by value.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * The listed order sets the native layout; changing it would corrupt reads of both fields.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI64(
    @JvmField internal var returnValue: Long = 0.toLong(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {

    /**
     * The default callStatus is built anew for every construction, so instances never share it.
     */
    class UniffiByValue(
        returnValue: Long = 0.toLong(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureResultI64(returnValue, callStatus), Structure.ByValue

    /**
     * Copies the Long and leaves this struct sharing other's callStatus object.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultI64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
}
