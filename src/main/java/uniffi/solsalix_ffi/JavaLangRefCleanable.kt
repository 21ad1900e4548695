/*
 * Wraps a java.lang.ref.Cleaner registration as a UniffiCleaner.Cleanable by forwarding clean.
 */
package uniffi.solsalix_ffi

import java.lang.ref.Cleaner

internal class JavaLangRefCleanable(val cleanable: Cleaner.Cleanable) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
