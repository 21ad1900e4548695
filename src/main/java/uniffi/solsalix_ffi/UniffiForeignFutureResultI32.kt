/*
 * Defines a JNA struct that carries an Int returnValue and its call status, with a ByValue
 * subclass for passing by value.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * JNA maps the fields in this order, so it must stay aligned with the native struct.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI32(
    @JvmField internal var returnValue: Int = 0,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {

    /**
     * Each instance gets its own freshly built default status unless a status is supplied.
     */
    class UniffiByValue(
        returnValue: Int = 0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureResultI32(returnValue, callStatus), Structure.ByValue

    /**
     * Copies the Int and shares the callStatus object with other rather than cloning it.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultI32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
}
