package com.solsalix.kommerciya

/**
 * Заголовки обращения: авторизация и доказательство.
 */
data class ZagolovkiObrashcheniya(
    val avtorizaciya: String,
    val dokazatelstvo: String,
)
