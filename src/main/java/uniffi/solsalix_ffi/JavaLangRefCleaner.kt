/*
 * Adapts java.lang.ref.Cleaner to UniffiCleaner, wrapping each Cleanable that register returns in
 * JavaLangRefCleanable.
 */
package uniffi.solsalix_ffi

import java.lang.ref.Cleaner

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
