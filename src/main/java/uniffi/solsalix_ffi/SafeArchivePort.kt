/*
 * Declares the port that foreign code implements. Reads up to a maximum, writes, seeks from an
 * offset and origin, flushes and commits may each throw SafeBridgeException, while abort and
 * stream release declare none.
 */
package uniffi.solsalix_ffi

/**
 * A foreign-implemented ordered random-access port.
 */
public interface SafeArchivePort {

    @Throws(SafeBridgeException::class)
    fun `read`(`maximum`: UInt): ByteArray

    @Throws(SafeBridgeException::class)
    fun `write`(`bytes`: ByteArray)

    @Throws(SafeBridgeException::class)
    fun `seek`(`offset`: Long, `origin`: UByte): ULong

    @Throws(SafeBridgeException::class)
    fun `durableFlush`()

    @Throws(SafeBridgeException::class)
    fun `commit`()

    fun `abort`()

    fun `releaseStream`()

    companion object

}
