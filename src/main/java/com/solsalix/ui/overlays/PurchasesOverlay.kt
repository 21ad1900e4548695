/*
 * Shows a dialog listing purchases, gated by a door status that is fetched once on IO, polled
 * every 250 ms while its wait is positive and it is not open, and watched so that opening triggers
 * the first history load. PurchasesOverlay owns all state as remembered MutableState holders. It
 * hands them to refresh, copyText and the body composable, which write rows, errors and notices
 * back into them. The refreshing flag keeps at most one history load running, whether the door
 * opening or a lifecycle resume started it. PurchaseCard formats one purchase for the given
 * language tag and passes a valid password's code to its onCopy callback.
 */
package com.solsalix.ui.overlays

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.solsalix.SolsalixApplication
import com.solsalix.kommerciya.Pokupki
import com.solsalix.ui.i18n.LocalLocale
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.PurchaseDoorStatus

/**
 * Purchases overlay. Reads the door status, polls it while the door is still
 * waiting, and loads the purchase list once the door opens and on every resume.
 *
 * Password codes are rendered as text only; the clipboard copy marks its entry
 * sensitive.
 */
@Composable
fun PurchasesOverlay(onClose: () -> Unit) {
    val context = LocalContext.current
    // The cast throws if the application object is any other class. This object supplies the
    // purchases source that both loaders read.
    val application = context.applicationContext as SolsalixApplication
    val t = rememberT()
    val lang = LocalLocale.current
    val site = "https://shop.example/$lang/servis/"
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Null means no status has arrived yet, and nothing below polls or loads while it stays null.
    val doorStatus = remember { mutableStateOf<PurchaseDoorStatus?>(null) }
    val rows = remember { mutableStateOf<List<Pokupki.Purchase>?>(null) }
    val stale = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }

    // A failure leaves doorStatus null, so neither polling nor the history load ever starts; only
    // the error key is set. Cancellation is rethrown so that leaving composition cancels the load
    // instead of reporting it as unavailable.
    LaunchedEffect(Unit) {
        try {
            doorStatus.value = withContext(Dispatchers.IO) { loadDoorStatus(application) }
        } catch (exception: CancellationException) {
            throw exception
        } catch (e: Exception) {
            error.value = "purchases.unavailable"
        }
    }

    // This is null before the first status and then true or false. A change restarts the keyed
    // effect below, so polling starts only once a status with a positive wait arrives.
    val waitingDoor = doorStatus.value?.let { it.waitMs > 0uL }
    LaunchedEffect(waitingDoor) {
        try {
            // The loop ends as soon as a status reports open or a zero wait. For example, a closed
            // status with a 1000 ms wait is re-read about every 250 ms until one of those holds.
            while (
                doorStatus.value != null && (doorStatus.value?.waitMs ?: 0u) > 0uL
                && doorStatus.value?.open != true
            ) {
                delay(250)
                doorStatus.value = withContext(Dispatchers.IO) { loadDoorStatus(application) }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (e: Exception) {
            error.value = "purchases.unavailable"
        }
    }

    // Keying on the open flag makes the first history load fire when it turns true, rather than on
    // every polled status.
    LaunchedEffect(doorStatus.value?.open) {
        if (doorStatus.value?.open == true) refresh(scope, refreshing, application, rows, stale, error)
    }
    // Remembered per lifecycle so that the instance added is the same one later removed. Resumes
    // that come while the door is not open do nothing.
    val observer = remember(lifecycle) {
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && doorStatus.value?.open == true) {
                refresh(scope, refreshing, application, rows, stale, error)
            }
        }
    }
    // Removing the observer on dispose keeps the callback from outliving the dialog; leaving
    // also locks the door again.
    PurchasesDisposeEffect(lifecycle, observer, application)

    val configuration = LocalConfiguration.current
    // For example, an 800 dp tall screen gives a 720 dp panel.
    val panelHeight: Dp = configuration.screenHeightDp.dp * 0.9f

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(dismissOnBackPress = false, usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.9f).testTag("purchases_overlay"),
            shape = RoundedCornerShape(8.dp),
            color = SolsalixColors.background,
        ) {
            // The body gets every shared state holder, and the composable it returns is invoked at
            // once. Its writes therefore land in the same states these effects read.
            PurchasesOverlayBody(
                panelHeight, t, onClose, error, doorStatus, scope, application, site, context,
                pin, busy, confirm, notice, code, refreshing, rows, stale, lang,
            )()
        }
    }
}

/**
 * Loads the purchase history. A load already in flight makes this call a no-op. The flag is
 * cleared in finally, so a failed or cancelled load never blocks later refreshes.
 */
internal fun refresh(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    application: SolsalixApplication,
    rows: MutableState<List<Pokupki.Purchase>?>,
    stale: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Both callers in this file reach this point on the main thread, so the check and the set that
    // follows are not interleaved by another refresh.
    if (refreshing.value) return

    refreshing.value = true
    scope.launch {
        try {
            val snapshot = withContext(Dispatchers.IO) { loadPurchasesSnapshot(application) }
            // Rows and the stale flag come from one snapshot, so they always change together.
            rows.value = snapshot.first
            stale.value = snapshot.second
        } catch (exception: CancellationException) {
            throw exception
        } catch (e: Exception) {
            // Rows stay as they were; only the error is shown.
            error.value = "purchases.unavailable"
        } finally {
            refreshing.value = false
        }
    }
}

/**
 * Copies the text as a plain clip labelled with the translated title. The sensitive extra asks the
 * system to hide the content in clipboard previews. Any failure, including a missing clipboard
 * service hitting the non-null assertion, only sets the copy_error notice.
 */
internal fun copyText(t: (String) -> String, context: Context, notice: MutableState<String>, text: String) {
    try {
        val clipboardData = ClipData.newPlainText(t("purchases.title"), text)
        clipboardData.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clipboardData)
        notice.value = "purchases.copied"
    } catch (e: Exception) {
        notice.value = "purchases.copy_error"
    }
}

@Composable
internal fun PurchaseCard(
    purchase: Pokupki.Purchase,
    lang: String,
    onCopy: (String) -> Unit,
) {
    val t = rememberT()
    // The language tag picks the date and number style, while the currency stays fixed to EUR
    // whatever the locale.
    val locale = Locale.forLanguageTag(lang)
    val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
    val currencyFormat = NumberFormat.getCurrencyInstance(locale).apply {
        currency = Currency.getInstance("EUR")
    }
    // States other than these two fall into neither count, so used plus valid can be less than the
    // total.
    val usedCount = purchase.passwords.count { it.state == "ispolzovan" }
    val validCount = purchase.passwords.count { it.state == "deystvitelen" }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, SolsalixColors.border, RoundedCornerShape(4.dp))
            .padding(10.dp)
            .testTag("purchase_card"),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(
            t(
                when {
                    // The service check wins first. Otherwise, one password with one paid unit
                    // gives the logo title, and two or more of either gives team.
                    purchase.service == "mesta" -> "purchases.group"
                    purchase.passwords.size <= 1 && purchase.paid <= 1 -> "purchases.logo"
                    else -> "purchases.team"
                },
            ),
            fontWeight = FontWeight.Bold,
        )
        // The date is in seconds, so zero or a negative value hides the whole line, amount
        // included.
        if (purchase.date > 0) {
            val date = dateFormat.format(Date(TimeUnit.SECONDS.toMillis(purchase.date)))
            // For example, 1999 cents is formatted as 19.99 euros in the locale's style. Null
            // cents leaves only the date.
            val amount = purchase.cents?.let { " · ${currencyFormat.format(it / 100.0)}" }.orEmpty()
            Text(date + amount, color = SolsalixColors.textSecondary)
        }
        if (purchase.passwords.isNotEmpty()) {
            // The placeholders are replaced literally; three passwords with one used and two valid
            // fill in 3, 1 and 2.
            Text(
                t("purchases.counts")
                    .replace("{total}", purchase.passwords.size.toString())
                    .replace("{used}", usedCount.toString())
                    .replace("{valid}", validCount.toString()),
            )
        }
        if (purchase.capacity > 0) {
            Text(
                t("purchases.capacity").replace("{n}", purchase.capacity.toString())
                    + if (purchase.capacityUsed) " · ${t("purchases.capacity_used")}" else "",
            )
        }
        // Each password gets its own line. An unrecognised state shows the unavailable key in the
        // secondary colour.
        for (password in purchase.passwords) {
            val stateText = when (password.state) {
                "deystvitelen" -> "purchases.valid"
                "ispolzovan" -> "purchases.used"
                else -> "purchases.unavailable_password"
            }
            Text(
                t("purchases.password").replace("{n}", password.number.toString()) + " · " + t(stateText),
                modifier = Modifier.testTag("purchase_password"),
                color = if (password.state == "deystvitelen") SolsalixColors.textPrimary else SolsalixColors.textSecondary,
            )
            val code = password.code
            // Only valid passwords that carry a code get a copy button. The code itself is handed
            // to onCopy and never rendered.
            if (password.state == "deystvitelen" && code != null) {
                OutlinedButton(
                    onClick = { onCopy(code) },
                    modifier = Modifier.testTag("purchase_copy_password"),
                ) {
                    Text(t("purchases.copy"))
                }
            }
        }
    }
}

/**
 * This call blocks, so both callers wrap it in Dispatchers.IO.
 */
private fun loadDoorStatus(application: SolsalixApplication): PurchaseDoorStatus = application.purchases.status()

/**
 * Returns the rows and the stale flag as a pair; refresh unpacks them in that order.
 */
private suspend fun loadPurchasesSnapshot(application: SolsalixApplication): Pair<List<Pokupki.Purchase>, Boolean> =
    snapshotPurchases(application)
