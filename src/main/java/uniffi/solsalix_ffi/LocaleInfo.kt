package uniffi.solsalix_ffi

/**
 * Язык интерфейса клиента: код локали и подпись.
 */
data class LocaleInfo (
    /**
     * Код локали.
     */
    var `tag`: kotlin.String, 
    /**
     * Читаемое название языка.
     */
    var `name`: kotlin.String
) {
    /**
     * An empty companion still allows extension functions on LocaleInfo.Companion.
     */
    companion object
}
