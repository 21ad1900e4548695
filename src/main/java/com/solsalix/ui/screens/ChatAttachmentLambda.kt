package com.solsalix.ui.screens

import androidx.compose.runtime.Composer
import uniffi.solsalix_ffi.BridgeAttachment

/**
 * Ten () -> Unit callbacks sit between isDownloading and onResolve, and onLongPress, onDismiss and
 * onRetryAll follow later. All are passed by position, so reordering fields here or in
 * attachmentItem swaps actions without a compile error. selected is nullable and is forwarded as
 * is.
 */
internal class ChatAttachmentLambda(
    private val attachment: BridgeAttachment,
    private val isImage: Boolean,
    private val fileName: String,
    private val isDownloading: Boolean,
    private val onOpen: () -> Unit,
    private val onSave: () -> Unit,
    private val onShare: () -> Unit,
    private val onDelete: () -> Unit,
    private val onRetry: () -> Unit,
    private val onCancel: () -> Unit,
    private val onPreview: () -> Unit,
    private val onInfo: () -> Unit,
    private val onResolve: (Boolean) -> Unit,
    private val selected: Boolean?,
    private val onLongPress: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onRetryAll: () -> Unit,
    private val width: Int,
    private val height: Int,
    private val spacing: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The Composer and Compose's Int come after the 20 captured values.
     */
    override fun invoke(p1: Composer, p2: Int) {
        attachmentItem(
            attachment,
            isImage,
            fileName,
            isDownloading,
            onOpen,
            onSave,
            onShare,
            onDelete,
            onRetry,
            onCancel,
            onPreview,
            onInfo,
            onResolve,
            selected,
            onLongPress,
            onDismiss,
            onRetryAll,
            width,
            height,
            spacing,
            p1,
            p2
        )
    }
}
