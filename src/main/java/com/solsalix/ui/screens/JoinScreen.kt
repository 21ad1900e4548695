package com.solsalix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.components.BackArrow
import com.solsalix.ui.components.SolsalixButton
import com.solsalix.ui.components.NotificationSignals
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo

/**
 * Nine digits without 0, plus 25 letters without O. Both the typed-code filter and
 * extractInviteCode accept only these ASCII characters.
 */
private const val ALPHABET34 = "123456789ABCDEFGHIJKLMNPQRSTUVWXYZ"

/** Normalises a typed invite code to its 8-char alphabet-34 form. */
private fun normalizeInviteCode(raw: String): String =
    raw.uppercase()
        .filter { it.code < 128 && it in ALPHABET34 }
        .take(8)

/**
 * Join by invite code. Stateless: [mode] picks the titles, [waiting] marks a
 * pending submit, [errorKey] is a translation key shown while not waiting, and
 * [nicknameValid] checks the entered nickname.
 */
@Composable
internal fun JoinScreen(
    mode: JoinMode,
    waiting: Boolean,
    errorKey: String?,
    nicknameValid: (String) -> Boolean,
    onBack: () -> Unit,
    onSubmit: (inviteCode: String, nickname: String) -> Unit,
    hasNotifications: Boolean = false,
    hasAlerts: Boolean = false,
    onCreateChannel: (() -> Unit)? = null,
) {
    val t = rememberT()
    val context = androidx.compose.ui.platform.LocalContext.current
    var inviteCode by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    // Camera state: "idle" (box at rest), "active" (preview), "denied", "busy",
    // "none" (unsupported / no camera). Tapping the idle box opens the camera.
    var scanState by remember { mutableStateOf("idle") }
    // True after a picked image failed to yield an invite code.
    var dropNotice by remember { mutableStateOf(false) }

    val title = when (mode) {
        JoinMode.Group -> t("join.title_group")
        JoinMode.Channel -> t("join.title_channel")
    }

    // Focus handle for the hidden code entry.
    val requester = remember { FocusRequester() }

    // Pick a QR image from the gallery; on success decode it locally with ML
    // Kit, pull a valid invite code, prefill the boxes, or show the drop notice
    // if no valid code is found.
    val picker = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // Clear a notice left over from an earlier pick before this result arrives.
            dropNotice = false
            // fromFilePath can throw at once when the image can't be read, and the catch covers
            // that. Decode failures arrive through the failure listener instead. Either path shows
            // the notice.
            try {
                val image = com.google.mlkit.vision.common.InputImage.fromFilePath(context, uri)
                val scanner = com.google.mlkit.vision.barcode.BarcodeScanning.getClient(
                    com.google.mlkit.vision.barcode.BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(com.google.mlkit.vision.barcode.common.Barcode.FORMAT_QR_CODE)
                        .build(),
                )
                scanner.process(image)
                    .addOnSuccessListener { barcodes ->
                        val code = barcodes.firstOrNull { it.rawValue != null }?.rawValue?.let { extractInviteCode(it) }
                        // Only the first QR with a raw value is tried. It must already be exactly
                        // eight alphabet characters, with no trimming or upper-casing, so
                        // "abcd1234" fails and shows the notice even if a later barcode would
                        // match. A found code replaces whatever was typed.
                        if (code != null) inviteCode = code else dropNotice = true
                    }
                    .addOnFailureListener { dropNotice = true }
                    .addOnCompleteListener { scanner.close() }
            } catch (_: Exception) {
                dropNotice = true
            }
        }
    }

    // A blank or whitespace-only nickname fails before nicknameValid is called. The validator sees
    // the untrimmed text, while submit sends the trimmed one.
    val nicknameOk = nickname.trim().isNotEmpty() && nicknameValid(nickname)
    // Once a complete code is entered, nickname is required (even empty).
    val nicknameRequired = inviteCode.length == 8 && !nicknameOk
    // The primary button stays disabled until a complete code is entered and,
    // once that's done, until the nickname is valid.
    val canSubmit = inviteCode.length == 8 && nicknameOk && !waiting

    // imePadding comes before verticalScroll, so the scroll area ends above the keyboard and the
    // lower fields can be scrolled into view.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(SolsalixSpacing.screenPadding),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackArrow(onClick = { onBack() }, testTag = "join_back")
            Spacer(Modifier.width(12.dp))
            Text(title, fontSize = SolsalixTypo.heading, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).testTag("join_screen_title"))
            NotificationSignals(regular = hasNotifications, priority = hasAlerts, testTag = "header_notification")
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(Modifier.height(12.dp))

        Text(
            t("join.scan_hint"),
            modifier = Modifier.fillMaxWidth(),
            color = SolsalixColors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        // The 220dp window: at rest shows the scan icon (tap to open the
        // camera); once "active" it hosts the live preview. Corner marks frame
        // the window (white, 24dp legs, 4dp stroke, inset 8dp).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (scanState == "active") Color.Black else Color(0xFF333333))
                .clickable { scanState = "active"; dropNotice = false }
                .testTag("qr_scanner_window"),
            contentAlignment = Alignment.Center,
        ) {
            // The window's click handler sets "active" from every state, so a denied, busy or
            // unsupported camera is tried again on each tap, and the drop notice is cleared.
            SkanUgolok(Alignment.TopStart, top = true, start = true)
            SkanUgolok(Alignment.TopEnd, top = true, start = false)
            SkanUgolok(Alignment.BottomStart, top = false, start = true)
            SkanUgolok(Alignment.BottomEnd, top = false, start = false)

            if (scanState != "active") {
                // At rest / error: the scan glyph + hint text.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("⊞", color = Color.White, fontSize = 48.sp, modifier = Modifier.testTag("qr_scanner_icon"))
                    Spacer(Modifier.height(8.dp))
                    // Any state without its own hint, including "idle" and values from onState not
                    // listed here, falls back to the tap hint.
                    val hint = when (scanState) {
                        "denied" -> t("join.camera_denied")
                        "busy" -> t("join.camera_busy")
                        "none" -> t("join.scan_unsupported")
                        else -> t("join.tap_to_scan")
                    }
                    Text(hint, color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 12.dp).testTag("qr_scanner_hint"))
                }
            } else {
                // The live camera preview, mounted only while active.
                QrScanner(
                    onCode = { raw ->
                        val code = extractInviteCode(raw)
                        if (code != null) {
                            // Scans that don't match are ignored and the preview keeps running. A
                            // match fills the boxes, and going back to "idle" unmounts the
                            // preview.
                            inviteCode = code
                            scanState = "idle"
                        }
                    },
                    modifier = Modifier.matchParentSize().testTag("qr_scanner_active"),
                    onState = { reason -> scanState = reason },
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        Text(
            t("join.qr_scanner"),
            color = SolsalixColors.textSecondary,
            fontSize = 13.sp,
            modifier = Modifier
                .clickable { picker.launch(androidx.activity.result.PickVisualMediaRequest(androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                .padding(vertical = 4.dp)
                .testTag("qr_from_picture_button"),
        )

        Spacer(Modifier.height(12.dp))
        Text(t("join.enter_code"), color = SolsalixColors.textSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        // Eight 1-char bordered boxes with a dash after the fourth, backed by
        // one hidden input for focus/IME/keyboard entry. Font 24sp, boxes
        // center horizontally.
        Box(modifier = Modifier.fillMaxWidth().testTag("invite_code_boxes"), contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each box has equal weight but is capped at 36dp. On wide screens the row is 8×36
                // + 6×5 + 2×10 = 338dp plus the dash, centred. On narrow screens all boxes shrink
                // alike.
                repeat(8) { i ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .widthIn(max = 36.dp)
                            .height(44.dp)
                            .border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
                            .testTag("invite_code_box_$i"),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Box i shows the i-th code character, or a blank while the code is
                        // shorter.
                        Text(inviteCode.getOrNull(i)?.toString() ?: " ", fontSize = 24.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
                    }
                    // 5dp gaps between boxes; the dash after the fourth box
                    // gets 10dp on each side.
                    if (i < 8 - 1) Spacer(Modifier.width(if (i == 3) 10.dp else 5.dp))
                    if (i == 3) {
                        Text("—", color = SolsalixColors.textSecondary, fontSize = 22.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.testTag("invite_code_separator"))
                        Spacer(Modifier.width(10.dp))
                    }
                }
            }
            // The field is drawn after the Row and sized to it, so a tap on any box focuses it,
            // and alpha 0 hides its own text. Every edit is normalised. For example, pasting
            // "ab-cd 0o12" gives "ABCD12": letters are upper-cased, the dash, space, 0 and O are
            // dropped, and anything past eight valid characters is cut.
            BasicTextField(
                value = inviteCode,
                onValueChange = { inviteCode = normalizeInviteCode(it); dropNotice = false },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, keyboardType = KeyboardType.Ascii),
                modifier = Modifier.matchParentSize().alpha(0f).focusRequester(requester).testTag("invite_code_hidden_input"),
            )
        }

        if (dropNotice) {
            Spacer(Modifier.height(6.dp))
            Text(
                t("join.drop_no_invite"),
                color = SolsalixColors.danger,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().testTag("join_drop_notice"),
            )
        }

        Spacer(Modifier.height(16.dp))
        val nicknameLabel = when (mode) {
            JoinMode.Group -> t("join.nickname_label")
            JoinMode.Channel -> t("join.nickname_label_channel")
        }
        Text(nicknameLabel, color = SolsalixColors.textSecondary, fontSize = 12.sp, modifier = Modifier.testTag("join_nickname_label"))
        Spacer(Modifier.height(4.dp))
        // Bordered nickname field with a leading placeholder; turns red once a
        // code is entered but the nickname is invalid.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, if (nicknameRequired) SolsalixColors.danger else SolsalixColors.border, RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder sits under the field only while the nickname is empty.
            // BasicTextField draws no background, so it shows through.
            if (nickname.isEmpty()) Text(t("join.nickname_placeholder"), color = SolsalixColors.disabled, fontSize = SolsalixTypo.input)
            BasicTextField(
                value = nickname,
                onValueChange = { nickname = it },
                singleLine = true,
                textStyle = TextStyle(color = SolsalixColors.textPrimary, fontSize = SolsalixTypo.input),
                modifier = Modifier.fillMaxWidth().testTag("join_nickname_input"),
            )
        }
        // Shown only once a full code exists, so the nickname isn't flagged while the code is
        // still being entered.
        if (nicknameRequired) {
            Spacer(Modifier.height(4.dp))
            Text("* ${t("join.nickname_required")}", color = SolsalixColors.danger, fontSize = 12.sp, modifier = Modifier.testTag("join_nickname_required"))
        }

        if (waiting) {
            Spacer(Modifier.height(10.dp))
            Text(t("join.waiting"), color = SolsalixColors.textSecondary, fontSize = 14.sp, modifier = Modifier.testTag("join_waiting"))
        }
        // While a submit is pending, any earlier error is hidden and only the waiting text shows.
        if (errorKey != null && !waiting) {
            Spacer(Modifier.height(10.dp))
            Text(t(errorKey), color = SolsalixColors.danger, fontSize = 14.sp, modifier = Modifier.testTag("join_error"))
        }

        Spacer(Modifier.height(20.dp))
        // onClick repeats the canSubmit check, so onSubmit never fires with a short code, an
        // invalid nickname or while waiting.
        SolsalixButton(
            text = t("join.submit"),
            onClick = { if (canSubmit) onSubmit(inviteCode, nickname.trim()) },
            enabled = canSubmit,
            modifier = Modifier.testTag("join_submit_button"),
        )
        // Without a code to join, the channel flow can start a new channel instead.
        if (onCreateChannel != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                t("join.create_channel"),
                color = SolsalixColors.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier
                    .clickable(enabled = !waiting, onClick = onCreateChannel)
                    .padding(vertical = 4.dp)
                    .testTag("join_create_channel_button"),
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Returns [raw] if it is a bare 8-char alphabet-34 code, otherwise null.
 */
fun extractInviteCode(raw: String): String? =
    if (raw.length == 8 && raw.all { it in ALPHABET34 }) raw else null

/** One corner L-mark of the scan window: a white horizontal + vertical leg,
 *  24dp each, 4dp stroke, inset 8dp. */
@Composable
private fun BoxScope.SkanUgolok(alignment: Alignment, top: Boolean, start: Boolean) {
    val color = Color.White
    val leg = 24.dp
    val stroke = 4.dp
    // The 8dp padding insets the 24dp square from the window corner. Both legs span the full
    // square and meet at the chosen corner to form the L. Start and End follow layout direction,
    // so the marks mirror in right-to-left layouts.
    Box(modifier = Modifier.align(alignment).padding(8.dp).size(leg)) {
        // Horizontal leg
        Box(
            modifier = Modifier
                .align(if (top) Alignment.TopCenter else Alignment.BottomCenter)
                .fillMaxWidth()
                .height(stroke)
                .background(color),
        )
        // Vertical leg
        Box(
            modifier = Modifier
                .align(if (start) Alignment.CenterStart else Alignment.CenterEnd)
                .fillMaxHeight()
                .width(stroke)
                .background(color),
        )
    }
}
