package com.solsalix.ui.screens

/**
 * Вложение в коробе: [id] вложения, имя, MIME, размер и время отправки сообщения.
 */
class NaborItem(
    val id: ByteArray,
    val name: String,
    val mime: String,
    val size: ULong,
    val sentAt: ULong,
)
