package com.solsalix.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import uniffi.solsalix_ffi.BridgeAttachment
import uniffi.solsalix_ffi.BridgeDialogMessage
import uniffi.solsalix_ffi.BridgeTransferState

/**
 * Короб вложений одной переписки. [Nabory] держит один короб и заменяет его
 * только при переходе в другой диалог.
 */
class NaborChata(val key: String) {
    /** Набранные вложения, не больше 10. */
    val items: SnapshotStateList<NaborItem> = mutableStateListOf()
    /** Раскрыт ли оверлей набора. */
    var overlay: Boolean by mutableStateOf(false)
    /** Лимит исчерпан. */
    var otkaz: Boolean by mutableStateOf(false)

    /** Есть ли уже в коробе вложение с таким id. */
    fun has(id: ByteArray): Boolean = items.any { it.id.contentEquals(id) }

    /**
     * Добавляет вложение; дубликат пропускается, при полном коробе (10) поднимается [otkaz].
     */
    fun add(att: BridgeAttachment, sentAt: ULong) {
        // Ids are compared by content, so a second copy of the same attachment is ignored without
        // raising otkaz.
        if (has(att.attachmentId)) return
        // At 10 items nothing is added, and otkaz stays set until remove() or clear() resets it.
        if (items.size >= 10) {
            otkaz = true
            return
        }
        // Keeps its own copy of the id, so the item shares no array with the attachment.
        items.add(
            NaborItem(
                id = att.attachmentId.clone(),
                name = att.filename,
                mime = att.mime,
                size = att.size,
                sentAt = sentAt,
            ),
        )
    }

    /** Убирает вложение, если оно уже в коробе, иначе добавляет. */
    fun toggle(att: BridgeAttachment, sentAt: ULong) {
        val i = items.indexOfFirst { it.id.contentEquals(att.attachmentId) }
        // A second toggle of the same attachment undoes the first.
        if (i >= 0) remove(items[i]) else add(att, sentAt)
    }

    fun remove(item: NaborItem) {
        // Место освободилось — снимаем и флаг отказа.
        items.remove(item)
        otkaz = false
        // An empty box has nothing to show, so the overlay closes.
        if (items.isEmpty()) overlay = false
    }

    /** Очищает короб и сбрасывает флаги. */
    fun clear() {
        items.clear()
        overlay = false
        otkaz = false
    }

    /**
     * Сверка с пачкой сообщений: убирает вложения, которых в пачке больше нет
     * среди выносимых ([vynosimo]).
     */
    fun sverit(messages: List<BridgeDialogMessage>) {
        if (items.isEmpty()) return
        // Пустая пачка — отпало всё.
        if (messages.isEmpty()) {
            clear()
            return
        }
        // Граница — время отправки первого сообщения пачки; более ранние вложения не трогаем.
        val oldest = messages.first().sentAtUnix
        val present = messages.flatMap { it.attachments.filter(::vynosimo) }.map { it.attachmentId }
        // Removal goes through remove(), so otkaz is reset and a box emptied here closes its
        // overlay.
        items.filter { it.sentAt >= oldest && present.none { id -> id.contentEquals(it.id) } }
            .forEach(::remove)
    }
}

/** Вложение можно вынести: не view-only и передача завершена
 *  (READY / COMMITTED / DESCRIPTOR_ACCEPTED_BY_RELAY). */
internal fun vynosimo(att: BridgeAttachment): Boolean = !att.viewOnly && (att.transfer == BridgeTransferState.READY || att.transfer == BridgeTransferState.COMMITTED || att.transfer == BridgeTransferState.DESCRIPTOR_ACCEPTED_BY_RELAY)
