/*
 * Two full-screen Compose overlays let the user edit their own nickname and avatar, passing
 * results to the caller through onSave and closing through onClose. Each draws a dimmed scrim that
 * closes on tap, with a centred card that swallows taps so they do not fall through to the scrim.
 * The nickname overlay keeps the typed text in local state and shows an error line only while the
 * caller passes invalidShown. The avatar overlay runs a system photo pick, centre-crops and scales
 * the result to a STORONA square held in state for preview, and on save encodes it through
 * jpegUnderLimit aiming at MAX_AVATAR_BYTES.
 */
package com.solsalix.ui.overlays

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import java.io.ByteArrayOutputStream

/**
 * Byte target that jpegUnderLimit lowers JPEG quality to meet; once quality reaches 10 the result
 * is returned even if it is larger.
 */
private const val MAX_AVATAR_BYTES = 32_768
/**
 * Edge length in pixels of the square bitmap kept for preview and saving; both axes use it, so the
 * stored image is always STORONA by STORONA.
 */
private const val STORONA = 256

/** Оверлей редактирования ника. */
@Composable
fun SelfProfileEditOverlay(
    initialNick: String?,
    invalidShown: Boolean,
    onSave: (String) -> Unit,
    onClose: () -> Unit,
) {
    val t = rememberT()
    // remember has no key, so nick is seeded from initialNick only on first composition; a later
    // initialNick does not reset typed text, and null starts as an empty string.
    var nick by remember { mutableStateOf(initialNick.orEmpty()) }
    // The scrim's clickable calls onClose for any tap that lands outside the card.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The empty detectTapGestures consumes taps on the card, including its padding because it
        // is applied before padding, so they never reach the scrim's onClose.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .clip(RoundedCornerShape(8.dp))
                .background(SolsalixColors.background)
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(20.dp)
                .testTag("self_profile_edit_overlay"),
        ) {
            Row(Modifier.fillMaxWidth()) {
                Text(
                    t("profile.edit_title"),
                    color = SolsalixColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("self_profile_nickname_label"),
                )
                // The close mark offers a second way to call onClose besides tapping the scrim.
                Text("✕", color = SolsalixColors.textSecondary, modifier = Modifier.clickable(onClick = onClose))
            }
            Spacer(androidx.compose.ui.Modifier.height(12.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, SolsalixColors.border, RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder sits in the same Box beneath the undecorated BasicTextField and
                // disappears as soon as nick has any character, even a space.
                if (nick.isEmpty()) {
                    Text(t("join.nickname_placeholder"), color = SolsalixColors.disabled, fontSize = 14.sp)
                }
                BasicTextField(
                    value = nick,
                    onValueChange = { nick = it },
                    singleLine = true,
                    textStyle = TextStyle(color = SolsalixColors.textPrimary, fontSize = 14.sp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("self_profile_nickname_input"),
                )
            }
            // Validation happens outside this overlay; the error line shows only while the caller
            // sets invalidShown, and typing does not clear it here.
            if (invalidShown) {
                Spacer(androidx.compose.ui.Modifier.height(6.dp))
                Text(
                    t("profile.nickname_invalid"),
                    color = SolsalixColors.danger,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("self_profile_nickname_error"),
                )
            }
            Spacer(androidx.compose.ui.Modifier.height(14.dp))
            // onSave receives nick exactly as typed, untrimmed and possibly empty, and the overlay
            // stays open until the caller closes it.
            Text(
                t("profile.nickname_save"),
                color = SolsalixColors.textPrimary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clickable { onSave(nick) }
                    .testTag("self_profile_nickname_save"),
            )
        }
    }
}

/** Оверлей выбора аватарки (выбор фото, квадратный кроп, сжатие в JPEG). */
@Composable
fun SelfAvatarEditOverlay(onSave: (ByteArray) -> Unit, onClose: () -> Unit) {
    val t = rememberT()
    val context = LocalContext.current
    // Holds only the cropped and scaled STORONA square, not the full picked image; it stays null
    // until a pick succeeds, which keeps saving disabled.
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) try {
            val src = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Software allocation keeps the pixels readable by the CPU, which the crop, scale
                // and JPEG compress below rely on.
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { d, _, _ ->
                    d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                }
            } else {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            }
            // Centre crop on the shorter side: 4000 by 3000 gives side 3000 and offsets (500, 0),
            // while a 3000 by 4000 portrait gives offsets (0, 500).
            val side = kotlin.math.min(src.width, src.height)
            val cropped = Bitmap.createBitmap(
                src,
                (src.width - side) / 2,
                (src.height - side) / 2,
                side,
                side,
            )
            // Filtering smooths the resample; any source size, larger or smaller, ends as a
            // STORONA square.
            bmp = Bitmap.createScaledBitmap(cropped, STORONA, STORONA, true)
        } catch (e: Exception) {
            // An unreadable image leaves any earlier preview in place.
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x66000000))
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .clip(RoundedCornerShape(8.dp))
                .background(SolsalixColors.background)
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(20.dp)
                .testTag("self_avatar_edit_overlay"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth()) {
                Text(
                    t("avatar.edit_title"),
                    color = SolsalixColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Text("✕", color = SolsalixColors.textSecondary, modifier = Modifier.clickable(onClick = onClose))
            }
            Spacer(androidx.compose.ui.Modifier.height(12.dp))
            // The 200.dp preview is clipped to a circle, so the corners of the square bitmap are
            // hidden here although they are still saved.
            Box(
                Modifier
                    .size(200.dp)
                    .clip(CircleShape)
                    .background(SolsalixColors.disabled.copy(alpha = 0.3f))
                    .testTag("avatar_preview"),
                contentAlignment = Alignment.Center,
            ) {
                val b = bmp
                if (b != null) {
                    Image(bitmap = b.asImageBitmap(), contentDescription = null, modifier = Modifier.size(200.dp))
                } else {
                    Text(t("avatar.hint"), color = SolsalixColors.textSecondary, fontSize = 12.sp)
                }
            }
            Spacer(androidx.compose.ui.Modifier.height(14.dp))
            Text(
                t("avatar.pick"),
                color = SolsalixColors.textPrimary,
                modifier = Modifier
                    .clickable {
                        // ImageOnly limits the system picker to images; the chosen uri arrives in
                        // the picker callback above.
                        picker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    }
                    .testTag("avatar_pick_button"),
            )
            Spacer(androidx.compose.ui.Modifier.height(10.dp))
            // ready is read from state, so the save button stays greyed and disabled until a
            // bitmap exists.
            val ready = bmp != null
            Text(
                t("avatar.save"),
                color = if (ready) SolsalixColors.textPrimary else SolsalixColors.disabled,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clickable(enabled = ready) {
                        // Encoding runs inside the click handler and may take up to nine compress
                        // passes before onSave gets the bytes.
                        bmp?.let { onSave(jpegUnderLimit(it)) }
                    }
                    .testTag("avatar_save_button"),
            )
        }
    }
}

/** JPEG с итеративным снижением качества до лимита MAX_AVATAR_BYTES (не ниже качества 10). */
private fun jpegUnderLimit(bmp: Bitmap): ByteArray {
    // Quality starts at 90 and drops by 10 each pass through 80, 70 and so on down to 10, so there
    // are at most nine encodes.
    var q = 90
    while (true) {
        // A fresh stream each pass means bytes holds only the current attempt.
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
        val bytes = out.toByteArray()
        // Returns the first result within the cap; for example 40 000 bytes at 90 then 30 000 at
        // 80 returns at 80, and at quality 10 whatever size results is returned.
        if (bytes.size <= MAX_AVATAR_BYTES || q <= 10) return bytes
        q -= 10
    }
}
