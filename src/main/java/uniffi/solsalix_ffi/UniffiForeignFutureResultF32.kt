/*
 * Defines a JNA struct that carries a Float returnValue and its call status; the ByValue subclass
 * lets it travel by value.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * Field order must match the native layout, returnValue first and callStatus second.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultF32(
    @JvmField internal var returnValue: Float = 0.0f,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {

    /**
     * Each default argument builds a fresh UniffiRustCallStatus.ByValue, so instances never share
     * a status object.
     */
    class UniffiByValue(
        returnValue: Float = 0.0f,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureResultF32(returnValue, callStatus), Structure.ByValue

    /**
     * Assigns callStatus by reference, so afterwards this struct and other hold the same status
     * object.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultF32) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
}
