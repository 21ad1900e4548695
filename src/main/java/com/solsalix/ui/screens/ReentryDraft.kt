package com.solsalix.ui.screens

/** Черновик полей экрана настройки повторного входа. */
data class ReentryDraft(
    val start: Int? = null,
    val count: Int? = null,
    val numbers: List<String> = emptyList(),
    val end: Int? = null,
)
