package uniffi.solsalix_ffi

/**
 * A foreign-implemented source of the authorization headers for the capacity API; null when none
 * can be made for the url.
 */
public interface LegacyCapacityAuthorizer {
    fun `headers`(`url`: String): LegacyCapacityHeaders?

    companion object
}
