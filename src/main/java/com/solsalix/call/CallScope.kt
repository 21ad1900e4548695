package com.solsalix.call

/** Ссылка на непрозрачное хранилище звонка. */
interface CallScope {
    /**
     * Callers must treat these bytes as an opaque reference only.
     */
    fun opaqueStorageReference(): ByteArray
}
