/*
 * Shows a modal card for choosing a brand image, fitting it, previewing it and saving it through
 * BrandStore, together with the small text helpers it uses. A picked image goes to
 * Podgonka.podognat off the main thread, and the resulting logo and icon bytes become the store's
 * candidate, which the card decodes for its previews. How saving works depends on the store's
 * remaining time. With time left the candidate is saved directly; otherwise a code must first pass
 * checkCodeResult, and then the same save runs. Failures from either path become a code looked up
 * in ERROR_KEY, and the local flags busy and fitting gate the buttons so their work does not
 * overlap.
 */
package com.solsalix.ui.overlays

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.BrandStore
import com.solsalix.brand.Podgonka
import com.solsalix.ui.components.POLE_GLAVNYY_H
import com.solsalix.ui.components.POLE_GLAVNYY_W
import com.solsalix.ui.components.POLE_MENYU_H
import com.solsalix.ui.components.POLE_MENYU_W
import com.solsalix.ui.components.SolsalixButton
import com.solsalix.ui.i18n.LocalLocale
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

// Maps failure codes from the store and the image fitter to message keys.
private val ERROR_KEY = mapOf(
    "neveren" to "brand.err_invalid",
    "istek" to "brand.err_expired",
    "povtor_pozzhe" to "brand.time_over",
    "izraskhodovan" to "brand.err_used",
    "parol_ispolzovan" to "brand.err_password_used",
    "mnogo" to "brand.err_too_many",
    "set" to "brand.err_network",
    "format" to "brand.err_file_type",
    "ves" to "brand.err_file_size",
    "storony" to "brand.err_file_sides",
    "kadry" to "brand.err_frames",
    "povrezhden" to "brand.err_damaged",
    "net_fayla" to "brand.err_no_file",
    "zapis" to "brand.err_save",
    "znachok" to "brand.err_icon",
    "kartinka" to "brand.err_image",
    "pustaya" to "brand.err_damaged",
)

// Seconds -> (hours, minutes); any positive time counts as at least one minute.
fun chm(seconds: Long): Pair<Long, Long> {
    // Whole minutes come from integer division, and anything under a minute is raised to one. So
    // 30 s gives (0, 1), 3725 s gives 62 minutes, that is (1, 2), and zero or negative time gives
    // (0, 0).
    val mins = if (seconds <= 0L) 0L else max(1L, seconds / 60)
    // Minutes past 59 roll into hours, and hours have no upper limit.
    return (mins / 60) to (mins % 60)
}

// Substitutes {h} and {m} into a localized template.
fun ostatokZamen(shablon: String, seconds: Long): String {
    // For 3725 seconds, a template "{h} h {m} min" becomes "1 h 2 min". Every occurrence of each
    // placeholder is replaced, and a template without placeholders comes back unchanged.
    val (h, m) = chm(seconds)
    return shablon.replace("{h}", h.toString()).replace("{m}", m.toString())
}

// Turns **word** spans bold and [link] spans into an underlined clickable link that calls onLink.
fun shapka(text: String, onLink: () -> Unit): AnnotatedString = buildAnnotatedString {
    // The alternatives, in order, are a bold span, a bracket span, a run of characters that are
    // neither "*" nor "[", and any single leftover character. So "Buy **now** at [shop]" splits
    // into "Buy ", "**now**", " at " and "[shop]".
    val token = Regex("""\*\*[^*]+\*\*|\[[^\]]+\]|[^*\[]+|.""")
    // Tokens are taken left to right and together cover the whole text, because the last
    // alternative picks up any character the others skip.
    for (tok in token.findAll(text).map { it.value }) {
        when {
            // Bold tokens lose their two asterisks on each side, so "**now**" appends a bold
            // "now". A lone "*" arrives as a one-character token and is appended as plain text.
            tok.length > 4 && tok.startsWith("**") && tok.endsWith("**") ->
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(tok.substring(2, tok.length - 2)) }
            // Bracket tokens lose their brackets and all share the tag "servis", so every link in
            // the text calls the same onLink. An unclosed "[" becomes a one-character token and is
            // appended as plain text.
            tok.length > 2 && tok.startsWith("[") && tok.endsWith("]") ->
                withLink(
                    LinkAnnotation.Clickable("servis", TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))) { onLink() },
                ) { append(tok.substring(1, tok.length - 1)) }
            else -> append(tok)
        }
    }
}

/**
 * Shows the brand image overlay over a tappable scrim. It reads the candidate and the typed code
 * from the store's flows and keeps the busy, fitting, error and countdown state locally.
 */
@Composable
fun BrandOverlay(store: BrandStore, onClose: () -> Unit, showLogo: Boolean = true) {
    val t = rememberT()
    val context = LocalContext.current
    val locale = LocalLocale.current
    val scope = rememberCoroutineScope()
    // kandidat and kod are store flows. kod is written back to store.kod by the text field and
    // cleared by a successful check.
    val kandidat by store.kandidat.collectAsState()
    val kod by store.kod.collectAsState()
    var busy by remember { mutableStateOf(false) }
    var errorKey by remember { mutableStateOf<String?>(null) }
    // left starts from the store and is refreshed only by the okno effect, the countdown loop and
    // a successful check. A value of 0 means no time window is running.
    var left by remember { mutableStateOf(store.secondsLeft()) }
    var picking by remember { mutableStateOf(false) }
    var fitting by remember { mutableStateOf(false) }
    // pendingUri keeps the last picked image so the toggle can refit it. It uses plain remember
    // while removeBackground is saveable, so after a configuration change the flag survives but
    // the toggle stays disabled until a new image is picked.
    var pendingUri by remember { mutableStateOf<Uri?>(null) }
    var removeBackground by rememberSaveable { mutableStateOf(false) }
    // Holds the running fit so that a newer pick or toggle can cancel it.
    var job by remember { mutableStateOf<Job?>(null) }

    // The activity hosting this screen, found by unwrapping the context.
    val activity = remember(context) {
        // Walks the ContextWrapper chain through baseContext. A context that is neither an
        // Activity nor a wrapper ends the walk, and the result is null.
        var ctx: Context? = context
        var found: Activity? = null
        while (ctx != null) {
            if (ctx is Activity) { found = ctx; break }
            ctx = (ctx as? ContextWrapper)?.baseContext
        }
        found
    }
    // The candidate and the entered code are dropped when the overlay leaves, except during a
    // configuration change such as rotation. With no activity found, they are always dropped.
    DisposableEffect(store) { BrandOverlayDisposeEffect(activity, store) }
    val okno by store.okno.collectAsState()
    // Whenever the store's okno value changes, left is reread. A change from zero to positive also
    // restarts the countdown effect below.
    LaunchedEffect(okno) {
        left = store.secondsLeft()
    }
    // Counts the remaining time down; when it runs out, an explanation is shown.
    LaunchedEffect(left > 0L) {
        // The effect is keyed on left > 0L, so it restarts only when the time crosses zero. The
        // loop rereads the store every 250 ms instead of subtracting locally.
        while (left > 0L) {
            delay(250)
            left = store.secondsLeft()
            if (left == 0L) {
                // The message depends on store.brand.value.est: brand.time_over when it is true,
                // brand.err_expired otherwise. The loop then ends because left is zero.
                errorKey = if (store.brand.value.est) "brand.time_over" else "brand.err_expired"
            }
        }
    }

    // Fits the image into a new candidate, cancelling any fit still running.
    fun podognat(uri: Uri, clear: Boolean) {
        // Cancelling first keeps an earlier, slower fit from writing its candidate after this one
        // starts.
        job?.cancel()
        pendingUri = uri
        removeBackground = clear
        store.sbrositKandidata()
        errorKey = null
        fitting = true
        job = scope.launch {
            try {
                // Fitting decodes and re-encodes the image, so it runs off the main thread.
                val itog = withContext(Dispatchers.Default) {
                    // zhiv is a lambda over this coroutine's isActive, which turns false as soon
                    // as job is cancelled.
                    Podgonka.podognat(context.contentResolver, uri, clear, zhiv = { isActive })
                }
                // A job cancelled during fitting drops its result here, so only the latest pick or
                // toggle reaches putCandidate.
                if (!isActive) return@launch
                // Both stages report through Result. A putCandidate failure is read as
                // BrandStore.Reason and a fitting failure as Podgonka.Otkaz. A code missing from
                // ERROR_KEY, or any other exception type, shows brand.err_image.
                itog.onSuccess { fitted ->
                    store.putCandidate(fitted.logo, fitted.icon).onFailure { e ->
                        errorKey = ERROR_KEY[(e as? BrandStore.Reason)?.code] ?: "brand.err_image"
                    }
                }.onFailure { e ->
                    errorKey = ERROR_KEY[(e as? Podgonka.Otkaz)?.code] ?: "brand.err_image"
                }
            } finally {
                // A cancelled job leaves fitting alone, because the fit that replaced it has
                // already set fitting to true and will clear it when it finishes.
                if (isActive) fitting = false
            }
        }
    }

    // The picker hands back null when nothing is chosen, and then only picking is reset. Every new
    // pick starts with background removal off.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        picking = false
        if (uri != null) {
            podognat(uri, false)
        }
    }

    // A dim scrim; tapping it dismisses.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0x66000000)).imePadding()
            .pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) }
            .semantics { onClick { onClose(); true } },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            // The card consumes its own taps so they do not reach the scrim.
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .clip(RoundedCornerShape(8.dp))
                .background(SolsalixColors.background)
                .pointerInput(Unit) { detectTapGestures(onTap = { }) }
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .testTag("brand_overlay"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Saves the current candidate and closes on success.
            fun sohranit() {
                errorKey = null
                busy = true
                // busy stays true until store.save returns, which disables the pick and save
                // buttons and makes check() return early. On success the overlay closes. On
                // failure the Reason code chooses the message, with brand.err_save as the default.
                scope.launch {
                    store.save()
                        .onSuccess { onClose() }
                        .onFailure { e ->
                            errorKey = ERROR_KEY[(e as? BrandStore.Reason)?.code] ?: "brand.err_save"
                        }
                    busy = false
                }
            }

            // Checks the entered code and saves once it is accepted.
            fun check() {
                // The same normalize is used in the check button's enabled test, so a code that
                // normalizes to empty can be sent neither from the keyboard nor from the button.
                val value = BrandStore.normalize(kod)
                if (value.isEmpty() || busy) return
                busy = true
                errorKey = null
                scope.launch {
                    // checkCodeResult runs on the IO dispatcher, and its Result decides whether
                    // saving follows or an error is shown.
                    val r = withContext(Dispatchers.IO) { checkCodeResult(store, value) }
                    // busy is cleared just before sohranit sets it again. Both run on the same
                    // coroutine with no suspension between them, so no second check can slip in.
                    busy = false
                    r.onSuccess {
                        store.kod.value = ""
                        // left is reread before saving, so a countdown starts if the store now
                        // reports time.
                        left = store.secondsLeft()
                        sohranit()
                    }
                    // Any failure that does not carry a known Reason code is shown as a network
                    // error.
                    r.onFailure { e ->
                        errorKey = ERROR_KEY[(e as? BrandStore.Reason)?.code] ?: "brand.err_network"
                    }
                }
            }

            if (showLogo) {
                Text(
                    t("purchases.logo_hint"),
                    Modifier.testTag("brand_lead"),
                    color = SolsalixColors.textPrimary, fontSize = 16.sp,
                )
                // The purchase terms, shown while no time window is running.
                if (left == 0L) {
                    val brief = Modifier.fillMaxWidth()
                        .border(1.dp, SolsalixColors.border, RoundedCornerShape(4.dp))
                        .testTag("brand_password_terms").padding(10.dp)
                    Column(brief, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(t("brand.password_terms"), color = SolsalixColors.textPrimary,
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(t("brand.code_hint"), color = SolsalixColors.textPrimary, fontSize = 14.sp)
                        Text(t("brand.repurchase_rule"), color = SolsalixColors.textPrimary, fontSize = 14.sp)
                    }
                }
            }

            val k = kandidat
            // While a time window is running, the remaining time is shown instead of the hint.
            if (left > 0) {
                // With 90 seconds left, chm gives (0, 1), so {h} becomes 0 and {m} becomes 1.
                Text(ostatokZamen(t("brand.time_left"), left),
                    Modifier.testTag("brand_countdown"), color = SolsalixColors.textSecondary, fontSize = 13.sp)
            } else if (k == null) {
                Text(t("brand.pick_first"), color = SolsalixColors.textPrimary, fontSize = 14.sp)
            }

            // picking is set before the system picker opens. The button stays disabled while a fit
            // or a save is running.
            SolsalixButton(t("brand.pick_image"), onClick = { picking = true;
                launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                Modifier.testTag("brand_pick_image"), enabled = !fitting && !busy)

            // Toggling refits the same pendingUri with the new flag and cancels any fit in
            // progress. removeBackground changes only inside podognat, and the toggle is disabled
            // while busy or before any image has been picked.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    .toggleable(
                        value = removeBackground,
                        enabled = pendingUri != null && !busy,
                        role = Role.Checkbox,
                        onValueChange = { checked ->
                            val uri = pendingUri
                            if (uri != null) podognat(uri, checked)
                        },
                    )
                    .testTag("brand_remove_background"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(removeBackground, null, enabled = pendingUri != null && !busy)
                Text(t("brand.remove_background"), Modifier.padding(start = 8.dp),
                    color = SolsalixColors.textPrimary, fontSize = 14.sp)
            }

            if (fitting) {
                Text(t("brand.fitting"), color = SolsalixColors.textSecondary, fontSize = 14.sp,
                    modifier = Modifier.testTag("brand_fitting"))
            }
            // Previews the candidate in the main slot, the menu slot and the icon sizes.
            if (k != null) {
                // Decoding is remembered per candidate, so each candidate's bytes are decoded
                // once. If decodeByteArray returns null, the frames stay empty.
                val logoBits = remember(k) {
                    BitmapFactory.decodeByteArray(k.logo, 0, k.logo.size)?.asImageBitmap()
                }
                val iconBits = remember(k) {
                    BitmapFactory.decodeByteArray(k.icon, 0, k.icon.size)?.asImageBitmap()
                }
                Text(t("brand.preview_main"), color = SolsalixColors.textSecondary, fontSize = 13.sp)
                val slotW = POLE_GLAVNYY_W
                // The main slot is capped at POLE_GLAVNYY_W but narrows with the card, while the
                // menu slot below uses the fixed POLE_MENYU sizes.
                Box(Modifier.widthIn(max = slotW).fillMaxWidth().height(POLE_GLAVNYY_H)
                    .align(Alignment.CenterHorizontally)
                    .border(1.dp, SolsalixColors.textSecondary.copy(alpha = 0.4f))
                    .testTag("brand_preview_main"), contentAlignment = Alignment.Center) {
                    if (logoBits != null) Image(logoBits, null, Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit)
                }
                Text(t("brand.preview_menu"), color = SolsalixColors.textSecondary, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.width(POLE_MENYU_W).height(POLE_MENYU_H)
                        .border(1.dp, SolsalixColors.textSecondary.copy(alpha = 0.4f))
                        .testTag("brand_preview_menu"), contentAlignment = Alignment.CenterStart) {
                        if (logoBits != null) Image(logoBits, null, Modifier.fillMaxSize(),
                            alignment = Alignment.CenterStart, contentScale = ContentScale.Fit)
                    }
                    // The icon is drawn at 48, 32 and 16 dp, aligned to the top start, so small
                    // sizes can be compared with the menu slot.
                    for (dp in listOf(48, 32, 16)) {
                        Box(
                            Modifier.size(dp.dp)
                                .border(1.dp, SolsalixColors.textSecondary.copy(alpha = 0.4f))
                                .testTag("brand_preview_icon_$dp"),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            if (iconBits != null) Image(iconBits, null, Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit)
                        }
                    }
                }

                // The save path is chosen here. With no time left and showLogo true, the code
                // field and check button appear. With time left, a direct save button appears.
                // With no time left and showLogo false, no save button is shown.
                if (left == 0L && showLogo) {
                    val requester = remember { BringIntoViewRequester() }
                    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
                    // Keeps the check button visible above the keyboard.
                    LaunchedEffect(imeBottom) {
                        // Keyed on imeBottom, the effect reruns whenever the keyboard height
                        // changes, and it does nothing while the keyboard is closed.
                        if (imeBottom > 0) requester.bringIntoView()
                    }
                    // Input is cut to 64 characters before it reaches store.kod, and Done on the
                    // keyboard runs the same check() as the button.
                    OutlinedTextField(
                        value = kod,
                        onValueChange = { store.kod.value = it.take(64) },
                        modifier = Modifier.fillMaxWidth().testTag("brand_code_input"),
                        label = { Text(t("brand.code_label")) },
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { check() }),
                        singleLine = true,
                    )
                    // The extra line is shown whenever BrandStore.otdelnyyParol accepts the
                    // current text. It is re-evaluated on every recomposition as the user types.
                    if (BrandStore.otdelnyyParol(kod)) {
                        Text(t("brand.password_unit"), color = SolsalixColors.textPrimary, fontSize = 14.sp)
                    }
                    SolsalixButton(t("brand.save"), onClick = { check() },
                        Modifier.bringIntoViewRequester(requester).testTag("brand_code_check"),
                        enabled = !busy && !fitting && BrandStore.normalize(kod).isNotEmpty())
                } else if (left > 0) {
                    // No code is asked for while time is left. sohranit saves the current
                    // candidate directly.
                    SolsalixButton(t("brand.save"), onClick = { sohranit() },
                        Modifier.testTag("brand_save"), enabled = !busy && !fitting)
                }
            }

            // errorKey is a delegated property, so it is copied into a local to get the smart cast
            // to non-null.
            val errKey = errorKey
            if (errKey != null) {
                Text(t(errKey), Modifier.testTag("brand_error"), color = SolsalixColors.danger, fontSize = 14.sp)
            }

            Spacer(Modifier.height(4.dp))
            // Cancel is never disabled, so the overlay can be closed even while busy or fitting.
            // Leaving runs the dispose effect above.
            SolsalixButton(t("common.cancel"), onClick = onClose, Modifier.testTag("brand_close"))
        }
    }
}
