package uniffi.solsalix_ffi

/**
 * A foreign-implemented stream the safe imports from.
 */
public interface SafeSourcePort {
    /**
     * An empty result is the end of the stream.
     */
    @Throws(SafeBridgeException::class)
    fun `read`(`maximum`: UInt): ByteArray

    fun `releaseStream`()

    companion object
}
