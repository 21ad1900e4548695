package com.solsalix.kommerciya

import org.json.JSONObject

/**
 * Запись паспорта.
 */
data class ZapisPasporta(
    val versiya: Int,
    val rodilsya: Long,
    val redakciya: Long,
    val aktualno: Long,
    val nomera: List<String>,
    val telo: JSONObject? = null,
    val kid: String? = null,
) {
    /** Значение `prava.<vid>.ostalos` из [telo], либо 0. */
    fun ostalos(vid: String): Long = telo?.optJSONObject("prava")?.optJSONObject(vid)?.optLong("ostalos", 0L) ?: 0L
}
