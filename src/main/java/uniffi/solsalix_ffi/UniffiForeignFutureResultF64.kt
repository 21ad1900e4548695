/*
 * Defines a JNA struct that carries a Double returnValue and its call status, with a ByValue
 * subclass for passing by value.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * JNA uses this order for the memory layout; swapping the names would misplace returnValue and
 * callStatus.
 */
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultF64(
    @JvmField internal var returnValue: Double = 0.0,
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {

    /**
     * Each default argument creates a new status object per instance, so no two instances share
     * one.
     */
    class UniffiByValue(
        returnValue: Double = 0.0,
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureResultF64(returnValue, callStatus), Structure.ByValue

    /**
     * Copies the Double and shares the same callStatus reference with other.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureResultF64) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }
}
