package com.solsalix.kommerciya

import org.json.JSONObject

/**
 * Источник подписи.
 */
public interface Podpisant {
    /**
     * Подписать байты ECDSA P-256/SHA-256 и вернуть **сырую** пару
     * `r||s` фиксированной длины (64 байта) — тот же формат, что у JWS.
     */
    public fun podpisat(dannye: ByteArray): ByteArray

    /**
     * Публичный ключ в JWK-представлении (без секрета).
     */
    public fun jwk(): JSONObject
}
