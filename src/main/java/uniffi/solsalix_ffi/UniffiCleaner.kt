package uniffi.solsalix_ffi

// The cleaner interface for Object finalization code to run.
//
// The cleaner registers objects and returns cleanables, abstracted as
// `UniffiCleaner` with a `UniffiCleaner.Cleanable`.
public interface UniffiCleaner {
    public interface Cleanable {
        public fun clean()
    }

    public fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    /**
     * The empty companion lets extension functions attach factory methods to UniffiCleaner.
     */
    public companion object
}
