/*
 * Holds optional brand bytes with their format, a loaded flag, an icon and a purchase-after time
 * in milliseconds.
 */
package com.solsalix

data class Brand(
    val format: String?,
    val bytes: ByteArray?,
    val loaded: Boolean = true,
    val icon: ByteArray? = null,
    val pokupkaPosleMs: Long = 0L,
) {
    val est: Boolean get() = bytes != null

    /**
     * Arrays compare by reference, so copies with equal contents are unequal.
     */
    override fun equals(other: Any?) =
        other is Brand &&
            format == other.format &&
            bytes === other.bytes &&
            loaded == other.loaded &&
            icon === other.icon &&
            pokupkaPosleMs == other.pokupkaPosleMs

    /**
     * Identity hashes of both arrays keep this consistent with equals.
     */
    override fun hashCode() = System.identityHashCode(bytes) * 31 + System.identityHashCode(icon)
}
