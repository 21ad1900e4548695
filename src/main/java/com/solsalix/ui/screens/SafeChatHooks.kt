package com.solsalix.ui.screens

/** Хуки перехода между сейфом и чатом. */
class SafeChatHooks(
    val onFromSafe: () -> Unit,
    val onToSafe: (ByteArray, String) -> Unit,
    val onOpenViewOnly: (ByteArray, String, String) -> Unit,
)
