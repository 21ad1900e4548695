package com.solsalix.ui.screens

/** Ссылка внутри текста: позиции start и end и адрес href. */
data class SsylkaVTekste(
    val start: Int,
    val end: Int,
    val href: String,
)
