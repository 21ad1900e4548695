/*
 * Defines a JNA struct that pairs a Long handle with a dropped-future callback; its ByValue
 * subclass is used when the struct is passed by value.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * JNA lays fields out in this order, so reordering them would misalign the native layout.
 */
@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFutureDroppedCallbackStruct(
    @JvmField internal var handle: Long = 0.toLong(),
    @JvmField internal var free: UniffiForeignFutureDroppedCallback? = null,
) : Structure() {

    /**
     * Adds the Structure.ByValue marker so JNA passes the whole struct by value instead of as a
     * pointer.
     */
    class UniffiByValue(
        handle: Long = 0.toLong(),
        free: UniffiForeignFutureDroppedCallback? = null,
    ) : UniffiForeignFutureDroppedCallbackStruct(handle, free), Structure.ByValue

    /**
     * Copies both fields from other; the callback reference is shared, not duplicated.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureDroppedCallbackStruct) {
        handle = other.handle
        free = other.free
    }
}
