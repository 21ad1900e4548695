/*
 * Holds nine nullable callback fields as a JNA structure whose native layout follows the
 * field-order annotation. Instances are filled through the constructor or by copying another
 * instance with uniffiSetValue. The nested UniffiByValue form carries the same fields but is
 * passed to native code by value.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Structure

/**
 * JNA maps fields to native memory in exactly this order, so every name here must match a field,
 * and any reordering changes the layout that native code reads.
 */
@Structure.FieldOrder("uniffiFree", "uniffiClone", "read", "write", "seek", "durableFlush", "commit", "abort", "releaseStream")
internal open class UniffiVTableCallbackInterfaceSafeArchivePort(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var read: UniffiCallbackInterfaceSafeArchivePortMethod0? = null,
    @JvmField internal var write: UniffiCallbackInterfaceSafeArchivePortMethod1? = null,
    @JvmField internal var seek: UniffiCallbackInterfaceSafeArchivePortMethod2? = null,
    @JvmField internal var durableFlush: UniffiCallbackInterfaceSafeArchivePortMethod3? = null,
    @JvmField internal var commit: UniffiCallbackInterfaceSafeArchivePortMethod4? = null,
    @JvmField internal var abort: UniffiCallbackInterfaceSafeArchivePortMethod5? = null,
    @JvmField internal var releaseStream: UniffiCallbackInterfaceSafeArchivePortMethod6? = null,
) : Structure() {
    /**
     * Copies all nine references from other, but only into the Java fields; native memory is
     * updated when JNA next writes the structure.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceSafeArchivePort) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        read = other.read
        write = other.write
        seek = other.seek
        durableFlush = other.durableFlush
        commit = other.commit
        abort = other.abort
        releaseStream = other.releaseStream
    }

    /**
     * Structure.ByValue makes JNA copy the whole structure into native calls instead of passing
     * its address; the arguments are forwarded in field order.
     */
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        read: UniffiCallbackInterfaceSafeArchivePortMethod0? = null,
        write: UniffiCallbackInterfaceSafeArchivePortMethod1? = null,
        seek: UniffiCallbackInterfaceSafeArchivePortMethod2? = null,
        durableFlush: UniffiCallbackInterfaceSafeArchivePortMethod3? = null,
        commit: UniffiCallbackInterfaceSafeArchivePortMethod4? = null,
        abort: UniffiCallbackInterfaceSafeArchivePortMethod5? = null,
        releaseStream: UniffiCallbackInterfaceSafeArchivePortMethod6? = null,
    ) : UniffiVTableCallbackInterfaceSafeArchivePort(uniffiFree, uniffiClone, read, write, seek, durableFlush, commit, abort, releaseStream,), Structure.ByValue
}
