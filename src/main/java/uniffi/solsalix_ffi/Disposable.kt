package uniffi.solsalix_ffi

/**
 * Something holding native handles that can be released before the cleaner gets to it.
 */
interface Disposable {
    fun destroy()

    companion object {
        /**
         * Destroys each Disposable argument, and the Disposable elements of lists and maps.
         */
        fun destroy(vararg args: Any?) {
            for (arg in args) {
                when (arg) {
                    is Disposable -> arg.destroy()
                    is Iterable<*> -> arg.forEach { (it as? Disposable)?.destroy() }
                    is Map<*, *> -> arg.values.forEach { (it as? Disposable)?.destroy() }
                }
            }
        }
    }
}
