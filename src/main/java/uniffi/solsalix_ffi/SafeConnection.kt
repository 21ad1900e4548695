package uniffi.solsalix_ffi

/** Pairs a safe-store executor with its handle. */

data class SafeConnection (
    var executor: SafeExecutor, 
    var handle: SafeHandle
) : Disposable {

    /**
     * Destroys the executor and handle held at that moment. Both fields are var, so values
     * reassigned earlier are not destroyed here.
     */
    override fun destroy() {
        Disposable.destroy(this.executor, this.handle)
    }

    companion object
}
