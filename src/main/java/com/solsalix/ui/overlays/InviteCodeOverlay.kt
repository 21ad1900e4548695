/*
 * Shows a modal card over a dimmed backdrop with an invite code as text, as a QR grid drawn cell
 * by cell, and as a countdown of its remaining lifetime. The QR grid and the countdown both come
 * from the bridge, read on the IO dispatcher. For channel invites the card also has channel-name
 * and nickname fields; every edit goes to onChange, and the share button stays inert until both
 * fields are non-blank and the parent has not flagged the nickname. Sharing hands the code to the
 * system chooser and then calls onShared. The backdrop and the close glyph both call onClose.
 */
package com.solsalix.ui.overlays

import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.SolsalixBridge
import uniffi.solsalix_ffi.InviteQrMatrix

/**
 * Renders nothing while code is null. The field and timer state is remembered per code, so passing
 * a different code starts with empty fields, a fresh QR fetch and a fresh countdown.
 */
@Composable
fun InviteCodeOverlay(
    bridge: SolsalixBridge,
    code: String?,
    isChannel: Boolean = false,
    onChange: (String, String) -> Unit = { _, _ -> },
    nicknameInvalid: Boolean = false,
    onShared: () -> Unit = {},
    onClose: () -> Unit,
) {
    val t = rememberT()
    val context = LocalContext.current
    // This return comes after rememberT and LocalContext but before every remember call, so a null
    // code creates no state and starts no effects.
    if (code == null) return
    // These fields are held only here and are never read back from the parent; a new code value
    // clears both.
    var channelName by remember(code) { mutableStateOf("") }
    var nickname by remember(code) { mutableStateOf("") }
    // Null means no reply has arrived yet and shows as "—:—". Once the first poll returns, the
    // value is always a number.
    var remainingSecs by remember(bridge, code) { mutableStateOf<UInt?>(null) }
    var qrMatrix by remember(bridge, code) { mutableStateOf<InviteQrMatrix?>(null) }
    // The QR matrix is fetched once per bridge and code pair. If either key changes, Compose
    // cancels this effect and starts a new one.
    LaunchedEffect(bridge, code) {
        qrMatrix = withContext(Dispatchers.IO) { bridge.inviteQrMatrixForCode(code) }
    }
    // Polls the bridge about once a second until the code has no time left. A null reply is shown
    // as 0 and ends the loop, as does 0 itself. For example, replies of 2, then 1, then 0 show
    // 00:02, then 00:01, then 00:00, and the loop stops.
    LaunchedEffect(bridge, code) {
        while (isActive) {
            val remaining = withContext(Dispatchers.IO) {
                bridge.inviteTimeRemainingSecsForCode(code)
            }
            remainingSecs = remaining ?: 0u
            if (remaining == null || remaining == 0u) break
            delay(1000)
        }
    }
    // The clickable comes before the padding, so the 24 dp margin around the card also counts as a
    // backdrop tap and closes the overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.36f))
            .clickable(onClick = onClose)
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card is capped at 360 dp wide but fills narrower screens. Without the tap detector
        // on it, taps on empty card space would reach the backdrop's clickable.
        Box(
            modifier = Modifier
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                .shadow(8.dp, RoundedCornerShape(10.dp))
                .background(
                    SolsalixColors.background,
                    shape = RoundedCornerShape(10.dp),
                )
                .border(
                    SolsalixSpacing.borderWidth,
                    SolsalixColors.border,
                    RoundedCornerShape(10.dp),
                )
                .testTag("invite_overlay")
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { /* consume so backdrop close does not fire */ })
                },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The validation message below is inside this branch too, so nicknameInvalid has
                // no visible effect on non-channel invites.
                if (isChannel) {
                    Column(modifier = Modifier.fillMaxWidth().testTag("channel_invite_details")) {
                        Text(
                            text = t("invite.channel_name_label").uppercase(),
                            color = SolsalixColors.textSecondary,
                            fontSize = SolsalixTypo.caption,
                            letterSpacing = 1.2.sp,
                        )
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(SolsalixSpacing.borderWidth, SolsalixColors.border, RoundedCornerShape(6.dp))
                                .padding(SolsalixSpacing.inputPadding),
                        ) {
                            // The placeholder and the text field share one Box and are drawn on
                            // top of each other. The placeholder shows only while the field is
                            // empty.
                            if (channelName.isEmpty()) {
                                Text(t("invite.channel_name_placeholder"), color = SolsalixColors.disabled, fontSize = SolsalixTypo.input)
                            }
                            // Local state is updated first, so onChange always receives the new
                            // name together with the current nickname.
                            BasicTextField(
                                value = channelName,
                                onValueChange = { channelName = it; onChange(channelName, nickname) },
                                readOnly = false,
                                textStyle = TextStyle(color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.input),
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth().testTag("channel_name_input"),
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = t("join.nickname_label_channel").uppercase(),
                            color = SolsalixColors.textSecondary,
                            fontSize = SolsalixTypo.caption,
                            letterSpacing = 1.2.sp,
                        )
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(SolsalixSpacing.borderWidth, SolsalixColors.border, RoundedCornerShape(6.dp))
                                .padding(SolsalixSpacing.inputPadding),
                        ) {
                            if (nickname.isEmpty()) {
                                Text(t("join.nickname_placeholder"), color = SolsalixColors.disabled, fontSize = SolsalixTypo.input)
                            }
                            BasicTextField(
                                value = nickname,
                                onValueChange = { nickname = it; onChange(channelName, nickname) },
                                readOnly = false,
                                textStyle = TextStyle(color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.input),
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth().testTag("channel_initiator_nickname_input"),
                            )
                        }
                    }
                    // The parent sets this flag; nothing in this function checks the nickname
                    // itself.
                    if (nicknameInvalid) {
                        Text(t("profile.nickname_invalid"), color = SolsalixColors.danger, fontSize = SolsalixTypo.caption)
                    }
                }
                // The delegated state is copied to a local val so the null check below can
                // smart-cast it.
                val matrix = qrMatrix
                Box(
                    modifier = Modifier
                        .size(200.dp)
                        .background(Color.White)
                        .border(SolsalixSpacing.borderWidth, SolsalixColors.border)
                        .testTag("invite_qr_image"),
                    contentAlignment = Alignment.Center,
                ) {
                    // A matrix of size 0 is treated like one that is still loading, and the "[QR]"
                    // placeholder is shown instead.
                    if (matrix != null && matrix.size > 0u) {
                        Canvas(modifier = Modifier.size(200.dp)) {
                            val size = matrix.size.toInt()
                            // The canvas is square, so its width divided by the module count gives
                            // both the cell width and the cell height. For example, 25 modules on
                            // a 500 px canvas gives 20 px cells.
                            val cell = this.size.width / size
                            for (y in 0 until size) {
                                for (x in 0 until size) {
                                    // dark is read row-major: the module at column x and row y is
                                    // at index y * size + x. Only dark cells are painted, over the
                                    // white background.
                                    if (matrix.dark[y * size + x]) {
                                        drawRect(
                                            color = Color.Black,
                                            topLeft = Offset(x * cell, y * cell),
                                            size = Size(cell, cell),
                                        )
                                    }
                                }
                            }
                        }
                    } else {
                        Text("[QR]", color = SolsalixColors.textPrimary, fontFamily = FontFamily.Monospace)
                    }
                }
                // Seconds are split into minutes and seconds, each padded to two digits. For
                // example, 125 shows as 02:05. From 6000 seconds up, the minutes part grows to
                // three digits.
                val timer = remainingSecs
                val timerText = if (timer != null) {
                    val secs = timer.toInt()
                    "${(secs / 60).toString().padStart(2, '0')}:${(secs % 60).toString().padStart(2, '0')}"
                } else {
                    "—:—"
                }
                Text(
                    text = timerText,
                    color = SolsalixColors.textSecondary,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 14.sp,
                    modifier = Modifier.testTag("invite_timer"),
                )
                Text(
                    text = code,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 4.sp,
                    modifier = Modifier.testTag("invite_text_code"),
                )
                // Only channel invites can disable sharing. Trimming means whitespace-only input
                // counts as empty.
                val saveDisabled = isChannel && (
                    channelName.trim().isEmpty() || nickname.trim().isEmpty() || nicknameInvalid
                )
                // In the disabled state the button loses its shadow, gets a divider-coloured
                // border and greyed text, and has no clickable at all.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = SolsalixSpacing.minTapTarget)
                        .then(if (!saveDisabled) Modifier.shadow(SolsalixSpacing.shadowOffset, RoundedCornerShape(6.dp)) else Modifier)
                        .background(SolsalixColors.background, RoundedCornerShape(6.dp))
                        .border(
                            SolsalixSpacing.borderWidth,
                            if (saveDisabled) SolsalixColors.divider else SolsalixColors.border,
                            RoundedCornerShape(6.dp),
                        )
                        .testTag("invite_save_button")
                        .then(
                            if (saveDisabled) {
                                Modifier
                            } else {
                                Modifier.clickable {
                                    // The code alone is sent as plain text. The chooser is created
                                    // with a null title.
                                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, code)
                                    }
                                    context.startActivity(Intent.createChooser(shareIntent, null))
                                    // This runs right after the chooser is launched, so it does
                                    // not mean a target was chosen or that anything was actually
                                    // sent.
                                    onShared()
                                }
                            },
                        )
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        t("invite.save"),
                        color = if (saveDisabled) SolsalixColors.disabled else SolsalixColors.textPrimary,
                        fontSize = SolsalixTypo.body,
                    )
                }
            }
            // The glyph is declared after the Column, so it draws above it in the card's top-end
            // corner and gets its own tap handling there.
            Text(
                text = "✕",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 8.dp, end = 12.dp)
                    .testTag("invite_close_button")
                    .clickable(onClick = onClose),
                color = SolsalixColors.textSecondary,
                fontSize = 16.sp,
            )
        }
    }
}
