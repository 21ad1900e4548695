package uniffi.solsalix_ffi

import com.sun.jna.internal.Cleaner

/**
 * java.lang.ref.Cleaner came to Android with API 33; below that JNA's own cleaner does the work.
 */
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }

private class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        val cleanable = cleaner.register(value, cleanUpTask)
        return object : UniffiCleaner.Cleanable {
            override fun clean() = cleanable.clean()
        }
    }
}
