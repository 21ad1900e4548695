/*
 * Renders the trailing part of an attachment row inside a FlowRow. A state label always comes
 * first, followed by at most one branch chosen from the attachment's flags and transfer state.
 * Exportable view-only attachments get a label and an optional open button. Other exportable ones
 * get an action row whose share dropdown visibility lives in the caller-owned shareMenu state.
 * Unavailable, failed or cancelled transfers get a tappable request-again label, and the sender's
 * own preparing or uploading attachments show a percentage; any other combination shows only the
 * state label.
 */
package com.solsalix.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.components.CompactIconButton
import com.solsalix.ui.theme.SolsalixColors
import uniffi.solsalix_ffi.BridgeAttachment
import uniffi.solsalix_ffi.BridgeTransferState
import kotlin.math.max

/**
 * FlowRow content for an attachment row. The inner explicit `Row` keeps the
 * small mark/open/copy/share actions together on one horizontal line.
 */
@Composable
internal fun FlowRowScope.AttachmentFlowRowContent(
    scale: Float,
    att: BridgeAttachment,
    stateText: String,
    exportable: Boolean,
    t: (String) -> String,
    tag: String,
    onOpenViewOnly: (() -> Unit)?,
    onRequestAgain: () -> Unit,
    fromSelf: Boolean,
    procent: Int,
    otmechen: Boolean?,
    onOtmetit: (() -> Unit)?,
    onOpen: () -> Unit,
    onCopy: (() -> Unit)?,
    onNabor: (() -> Unit)?,
    shareMenu: MutableState<Boolean>,
    onToSafe: (() -> Unit)?,
    onShare: (() -> Unit)?,
    onSave: () -> Unit,
    onVybratNeskolko: (() -> Unit)?,
) {
        // Font sizes scale linearly with scale; for example, scale 1.5 gives 15.sp here and
        // 16.5.sp for the 11f labels below.
        val sp = (scale * 10f).sp
        // Failed is the only transfer state that colors the state label with the danger color.
        val l = if (att.transfer == BridgeTransferState.FAILED) SolsalixColors.danger else SolsalixColors.textSecondary
        Text(
            stateText,
            color = l,
            fontSize = sp,
            modifier = Modifier.align(Alignment.CenterVertically).padding(end = 4.dp),
        )
        // Buttons never go below 48.dp while the icon keeps scaling, so at scale 1 a 48.dp button
        // holds a 22.dp icon, and only above a scale of about 2.18 does the button grow (scale 3
        // gives 66.dp).
        val buttonSize = max(48f, scale * 22f).dp
        val iconSize = (scale * 22f).dp
        // The view-only check comes first, so an exportable view-only attachment never gets the
        // copy or share actions, while a non-exportable view-only one falls through to the
        // transfer-state branches.
        if (exportable && att.viewOnly) {
            Text(
                t("safe.view_only"),
                color = SolsalixColors.textSecondary,
                fontSize = (scale * 11f).sp,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .testTag("${tag}_view_only"),
            )
            // Without onOpenViewOnly, the view-only branch shows only its label.
            if (onOpenViewOnly != null) {
                CompactIconButton(
                    "open",
                    t("safe.view_only_open"),
                    onOpenViewOnly,
                    modifier = Modifier.testTag("${tag}_open_here"),
                    size = buttonSize,
                    iconSize = iconSize,
                )
            }
        } else if (exportable) {
            Row(
                modifier = Modifier.align(Alignment.CenterVertically),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The mark control appears only when both otmechen and onOtmetit are non-null.
                if (otmechen != null && onOtmetit != null) {
                    OtmetkaNabora(otmechen, onOtmetit, "${tag}_mark", buttonSize)
                }
                CompactIconButton(
                    "open",
                    t("chat.attachment_open"),
                    onOpen,
                    modifier = Modifier.testTag("${tag}_open"),
                    size = buttonSize,
                    iconSize = iconSize,
                )
                // Copy stays visible but disabled when onCopy is null, so the button row keeps its
                // layout, and the safe call makes the lambda a no-op in that case.
                CompactIconButton(
                    "copy",
                    t("chat.copy"),
                    { onCopy?.invoke() },
                    enabled = onCopy != null,
                    modifier = Modifier.testTag("${tag}_copy"),
                    size = buttonSize,
                    iconSize = iconSize,
                )
                // The Box anchors the dropdown to the share button's top-left corner.
                Box(contentAlignment = Alignment.TopStart) {
                    CompactIconButton(
                        "share",
                        t("chat.share"),
                        {
                            // When onNabor is supplied it takes over the share tap, and the menu
                            // is not opened from this button.
                            if (onNabor != null) onNabor() else shareMenu.value = true
                        },
                        modifier = Modifier.testTag("${tag}_share"),
                        size = buttonSize,
                        iconSize = iconSize,
                    )
                    // Dismissing the menu resets the shared flag, and the same shareMenu state is
                    // also passed into the menu content.
                    DropdownMenu(
                        shareMenu.value,
                        { shareMenu.value = false },
                        containerColor = SolsalixColors.background,
                        tonalElevation = 0.dp,
                    ) {
                        AttachmentMenuContent(
                            onToSafe,
                            tag,
                            onShare,
                            onSave,
                            onVybratNeskolko,
                            t,
                            shareMenu,
                        )
                    }
                }
            }
        } else if (att.transfer == BridgeTransferState.UNAVAILABLE || att.transfer == BridgeTransferState.FAILED ||
            att.transfer == BridgeTransferState.CANCELLED
        ) {
            // This label is reached only for non-exportable attachments, and it has no disabled
            // state, so every tap calls onRequestAgain.
            Text(
                t("chat.attachment_request_again"),
                color = SolsalixColors.textPrimary,
                fontSize = (scale * 11f).sp,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .clickable(onClick = onRequestAgain)
                    .testTag("${tag}_again"),
            )
        } else if (fromSelf &&
            (att.transfer == BridgeTransferState.PREPARING || att.transfer == BridgeTransferState.UPLOADING)
        ) {
            // procent is shown as given, with no clamping, so 42 renders as "42%"; received
            // attachments in these states show only the state label.
            Text(
                "$procent%",
                color = SolsalixColors.textSecondary,
                fontSize = (scale * 11f).sp,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .testTag("${tag}_progress"),
            )
        }
}
