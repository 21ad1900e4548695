package uniffi.solsalix_ffi

/**
 * The system property uniffi.component.<name>.libraryOverride names another library to load.
 */
internal fun findLibraryName(componentName: String): String =
    System.getProperty("uniffi.component.$componentName.libraryOverride") ?: "solsalix_ffi"
