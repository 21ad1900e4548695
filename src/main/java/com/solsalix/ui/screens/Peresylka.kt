package com.solsalix.ui.screens

/**
 * A collected set on its way to another chat: the chat [key] it came from, the [files] staged for
 * the target's composer and the set's [items].
 */
data class Peresylka(
    val key: String,
    val files: List<PickedFile>,
    val items: List<NaborItem>,
)
