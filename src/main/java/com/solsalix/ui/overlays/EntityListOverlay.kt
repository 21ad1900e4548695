/*
 * Shows one kind of entity list as a modal card over a dimmed backdrop, and reports every action
 * through callbacks that carry the row's index in names. The only state held here is which row's
 * nickname editor is open and the text typed into it. Both are remembered per list value, so
 * switching lists starts clean. names, regularUnread and priorityUnread are read in parallel by
 * index. Selecting, blocking or removing does not close the overlay here; only the backdrop and
 * the ✕ call onClose.
 */
package com.solsalix.ui.overlays

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.components.CompactIconButton
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo
import uniffi.solsalix_ffi.BridgeEntityList

/**
 * The GROUPS_LIST, MEMBERSHIP_LIST and CHANNELS_LIST overlay: one row per entity of [list] with its
 * unread marks. A tap on the name selects the entity; the row's buttons set the own nickname in
 * it, block a channel, and remove (own group or channel) or leave it. The index passed back is
 * the row's position in [names].
 */
@Composable
fun EntityListOverlay(
    list: BridgeEntityList,
    names: List<String>,
    regularUnread: List<Boolean>,
    priorityUnread: List<Boolean>,
    nicknameInvalid: Boolean,
    onSelect: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onBlock: (Int) -> Unit,
    onNickname: (Int, String?) -> Unit,
    onClose: () -> Unit,
) {
    val t = rememberT()
    // The row whose nickname field is open, if any; one at a time.
    var editing by remember(list) { mutableStateOf<Int?>(null) }
    // One text buffer serves whichever row is being edited; it is reset when a row's pencil is
    // tapped, not when saving.
    var nick by remember(list) { mutableStateOf("") }
    // An exhaustive when over BridgeEntityList with no else branch, so a new constant will not
    // compile until it gets a title key here.
    val titleKey = when (list) {
        BridgeEntityList.GROUPS -> "menu.groups"
        BridgeEntityList.MEMBERSHIP -> "menu.membership"
        BridgeEntityList.CHANNELS -> "menu.channels"
    }
    // A membership is only left; a group or a channel row asks for removal, and the core turns a
    // channel this device only joined into leaving it.
    val removeKey = if (list == BridgeEntityList.MEMBERSHIP) "menu.list.leave" else "menu.list.remove"

    // The backdrop is the close target; clickable comes before padding, so the 24dp margin around
    // the card also closes it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.36f))
            .clickable(onClick = onClose)
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The empty tap detector consumes taps on the card, padding included, so they never reach
        // the backdrop's close click.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(SolsalixColors.background, RoundedCornerShape(10.dp))
                .border(1.dp, SolsalixColors.border, RoundedCornerShape(10.dp))
                .pointerInput(Unit) { detectTapGestures(onTap = {}) }
                .padding(16.dp)
                .testTag("entity_list_overlay"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    t(titleKey),
                    modifier = Modifier.weight(1f).testTag("entity_list_title"),
                    fontSize = SolsalixTypo.heading,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "✕",
                    modifier = Modifier.clickable(onClick = onClose).testTag("entity_list_close"),
                    color = SolsalixColors.textSecondary,
                    fontSize = 16.sp,
                )
            }
            // With no names only this line shows; the scroll column below is still laid out but
            // stays empty.
            if (names.isEmpty()) {
                Text(t("menu.list.empty"), color = SolsalixColors.textSecondary, fontSize = 14.sp)
            }
            // Rows grow the card up to 480dp; past that the list scrolls inside the card while the
            // header and the error line stay fixed.
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                // Test tags carry the index i, so tests reach a row by its position in names, the
                // same index the callbacks get.
                names.forEachIndexed { i, name ->
                    Row(
                        modifier = Modifier.fillMaxWidth().testTag("entity_row_$i"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only the name text selects; weight 1f lets it take the free width so the
                        // marks and buttons stay at the row's end.
                        Text(
                            name,
                            modifier = Modifier
                                .weight(1f)
                                .clickable { onSelect(i) }
                                .padding(vertical = 10.dp)
                                .testTag("entity_select_$i"),
                            color = SolsalixColors.textPrimary,
                            fontSize = SolsalixTypo.body,
                        )
                        // getOrElse treats a missing entry as read: with three names and a
                        // regularUnread of size 2, row 2 shows no dot instead of throwing.
                        if (regularUnread.getOrElse(i) { false }) {
                            Box(
                                Modifier.size(10.dp).background(SolsalixColors.danger, CircleShape)
                                    .testTag("entity_unread_$i"),
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                        // Priority unread is an outlined square and regular unread a filled
                        // circle; both can show on one row, each followed by a 6dp gap.
                        if (priorityUnread.getOrElse(i) { false }) {
                            Box(
                                Modifier.size(10.dp).border(2.dp, SolsalixColors.danger, RoundedCornerShape(2.dp))
                                    .testTag("entity_priority_unread_$i"),
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                        Text(
                            "✎",
                            modifier = Modifier
                                .clickable {
                                    // Toggles the editor: with editing at 1, tapping row 1's
                                    // pencil closes it and tapping row 2's moves it there. Either
                                    // way the buffer empties, so text typed for one row never
                                    // carries over to another.
                                    editing = if (editing == i) null else i
                                    nick = ""
                                }
                                .padding(8.dp)
                                .testTag("entity_nickname_$i"),
                            color = SolsalixColors.textPrimary,
                        )
                        // The block button exists only in the channel list.
                        if (list == BridgeEntityList.CHANNELS) {
                            Text(
                                "⊘",
                                modifier = Modifier.clickable { onBlock(i) }.padding(8.dp).testTag("entity_block_$i"),
                                color = SolsalixColors.textPrimary,
                            )
                        }
                        // Remove shows on every row; its description reads leave or remove
                        // according to removeKey, and the index goes to onRemove either way.
                        CompactIconButton(
                            name = "remove",
                            contentDescription = t(removeKey),
                            onClick = { onRemove(i) },
                            modifier = Modifier.testTag("entity_remove_$i"),
                            size = 36.dp,
                            color = SolsalixColors.danger,
                        )
                    }
                    // The editor row sits right below its entity row in the same scroll column, so
                    // it scrolls along with it.
                    if (editing == i) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                Modifier
                                    .weight(1f)
                                    .border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
                                    .padding(8.dp),
                            ) {
                                // The placeholder is drawn under the text field in the same Box,
                                // and only while the buffer is empty.
                                if (nick.isEmpty()) {
                                    Text(t("join.nickname_placeholder"), color = SolsalixColors.disabled, fontSize = 14.sp)
                                }
                                // singleLine keeps Enter from adding a line break, so the only way
                                // to commit is the save text.
                                BasicTextField(
                                    value = nick,
                                    onValueChange = { nick = it },
                                    singleLine = true,
                                    textStyle = TextStyle(color = SolsalixColors.textPrimary, fontSize = 14.sp),
                                    modifier = Modifier.fillMaxWidth().testTag("entity_nickname_input"),
                                )
                            }
                            Text(
                                t("profile.nickname_save"),
                                modifier = Modifier
                                    .clickable {
                                        // A blank field clears the nickname in this entity.
                                        onNickname(i, nick.trim().ifEmpty { null })
                                        // The editor closes on every save, whether valid or not;
                                        // typing "  Ann " sends "Ann".
                                        editing = null
                                    }
                                    .padding(8.dp)
                                    .testTag("entity_nickname_save"),
                                color = SolsalixColors.textPrimary,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            // The error line comes from the caller, sits under the whole list rather than under a
            // row, and shows even when no editor is open.
            if (nicknameInvalid) {
                Text(
                    t("profile.nickname_invalid"),
                    color = SolsalixColors.danger,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("entity_nickname_error"),
                )
            }
        }
    }
}
