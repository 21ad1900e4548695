package com.solsalix.ui.overlays

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.PersistableBundle
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
    val application = context.applicationContext as SolsalixApplication
    val t = rememberT()
    val lang = LocalLocale.current
    val site = "https://shop.example/$lang/servis/"
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    var doorStatus by remember { mutableStateOf<PurchaseDoorStatus?>(null) }
    var rows by remember { mutableStateOf<List<Pokupki.Purchase>?>(null) }
    var stale by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }

    fun refresh() {
        // A load already in flight makes this call a no-op. The flag is cleared in finally, so a
        // failed or cancelled load never blocks later refreshes.
        if (refreshing) return

        refreshing = true
        scope.launch {
            try {
                val snapshot = withContext(Dispatchers.IO) { loadPurchasesSnapshot(application) }
                rows = snapshot.first
                stale = snapshot.second
            } catch (exception: CancellationException) {
                throw exception
            } catch (e: Exception) {
                // Rows stay as they were; only the error is shown.
                error = "purchases.unavailable"
            } finally {
                refreshing = false
            }
        }
    }

    fun copy(text: String) {
        try {
            val clipboardData = ClipData.newPlainText(t("purchases.title"), text)
            // Marks the clip as sensitive, so platforms that honour the flag hide the copied code
            // in clipboard previews.
            clipboardData.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
            context.getSystemService(ClipboardManager::class.java).setPrimaryClip(clipboardData)
            notice = "purchases.copied"
        } catch (e: Exception) {
            notice = "purchases.copy_error"
        }
    }

    LaunchedEffect(Unit) {
        try {
            doorStatus = withContext(Dispatchers.IO) { loadDoorStatus(application) }
        } catch (exception: CancellationException) {
            throw exception
        } catch (e: Exception) {
            error = "purchases.unavailable"
        }
    }

    // This is null while the status is unknown and true while waitMs > 0. Keying on it restarts
    // polling only when it flips, not on every status update.
    val waitingDoor = doorStatus?.let { it.waitMs > 0uL }
    LaunchedEffect(waitingDoor) {
        try {
            // The loop re-reads doorStatus on each pass, so it ends once waitMs drops to 0 or open
            // turns true. Any exception ends polling and keeps the last status.
            while (
                doorStatus != null && (doorStatus?.waitMs ?: 0u) > 0uL
                && doorStatus?.open != true
            ) {
                delay(250)
                doorStatus = withContext(Dispatchers.IO) { loadDoorStatus(application) }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (e: Exception) {
            error = "purchases.unavailable"
        }
    }

    // This runs only when open changes, so the list loads once as the door opens rather than on
    // every recomposition.
    LaunchedEffect(doorStatus?.open) {
        if (doorStatus?.open == true) refresh()
    }
    DisposableEffect(lifecycle) {
        // The observer reads the current door status at each event, so resumes before the door
        // opens do nothing.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && doorStatus?.open == true) {
                refresh()
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps the callback from outliving the dialog.
        onDispose { lifecycle.removeObserver(observer) }
    }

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
            Column(modifier = Modifier.height(panelHeight)) {
                Text(t("purchases.title"))
                Text(site)
                if (busy) CircularProgressIndicator()
                if (stale) Text(t("purchases.stale"))
                if (doorStatus?.open == true) {
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it },
                        label = { Text(t("purchases.pin_label")) },
                        modifier = Modifier.testTag("purchases_pin"),
                    )
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text(t("purchases.code_label")) },
                        modifier = Modifier.testTag("purchases_code"),
                    )
                    OutlinedTextField(
                        value = confirm,
                        onValueChange = { confirm = it },
                        label = { Text(t("purchases.confirm_label")) },
                        modifier = Modifier.testTag("purchases_confirm"),
                    )
                    OutlinedButton(
                        onClick = {},
                        enabled = !busy && pin.isNotBlank(),
                        modifier = Modifier.testTag("purchases_submit"),
                    ) { Text(t("purchases.submit")) }
                }
                // error and notice hold translation keys, not text. They are translated when
                // shown.
                if (error.isNotEmpty()) {
                    Text(t(error))
                }
                if (notice.isNotEmpty()) {
                    Text(t(notice))
                }
                // fill = false lets the list shrink to its content while staying within the space
                // left, so the close button stays on screen.
                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    items(rows.orEmpty()) { purchase ->
                        PurchaseCard(
                            purchase,
                            lang,
                            onCopy = { copy(it) },
                        )
                    }
                    if (refreshing) {
                        item {
                            CircularProgressIndicator(modifier = Modifier.testTag("purchases_progress"))
                        }
                    }
                }
                OutlinedButton(onClick = onClose) {
                    Text(t("purchases.close"))
                }
            }
        }
    }
}

@Composable
private fun PurchaseCard(
    purchase: Pokupki.Purchase,
    lang: String,
    onCopy: (String) -> Unit,
) {
    val t = rememberT()
    // The locale only shapes the date and number format. The currency is always EUR.
    val locale = Locale.forLanguageTag(lang)
    val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
    val currencyFormat = NumberFormat.getCurrencyInstance(locale).apply {
        currency = Currency.getInstance("EUR")
    }
    // Only exact state strings are counted. A password in any other state adds to the total only.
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
                    // The service check wins first. Otherwise at most one password and paid <= 1
                    // picks the single label, and everything else gets the team label.
                    purchase.service == "mesta" -> "purchases.group"
                    purchase.passwords.size <= 1 && purchase.paid <= 1 -> "purchases.logo"
                    else -> "purchases.team"
                },
            ),
            fontWeight = FontWeight.Bold,
        )
        // The date is in seconds, so 90 becomes 90000 ms. A date of 0 or less hides the whole
        // line, including the amount.
        if (purchase.date > 0) {
            val date = dateFormat.format(Date(TimeUnit.SECONDS.toMillis(purchase.date)))
            // The amount is stored in cents, so 1250 formats as 12.50 euros. A null amount adds
            // nothing.
            val amount = purchase.cents?.let { " · ${currencyFormat.format(it / 100.0)}" }.orEmpty()
            Text(date + amount, color = SolsalixColors.textSecondary)
        }
        // The counts line is skipped when there are no passwords.
        if (purchase.passwords.isNotEmpty()) {
            Text(
                t("purchases.counts")
                    .replace("{total}", purchase.passwords.size.toString())
                    .replace("{used}", usedCount.toString())
                    .replace("{valid}", validCount.toString()),
            )
        }
        // The capacity line appears only for a positive capacity.
        if (purchase.capacity > 0) {
            Text(
                t("purchases.capacity").replace("{n}", purchase.capacity.toString())
                    + if (purchase.capacityUsed) " · ${t("purchases.capacity_used")}" else "",
            )
        }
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
            // Copied to a local so the null check smart-casts it for the click lambda.
            val code = password.code
            // Copying is offered only for a password in the valid state that has a code.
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

@Suppress("UNUSED_PARAMETER")
private fun loadDoorStatus(application: SolsalixApplication): PurchaseDoorStatus = TODO()

@Suppress("UNUSED_PARAMETER")
private fun loadPurchasesSnapshot(application: SolsalixApplication): Pair<List<Pokupki.Purchase>, Boolean> = TODO()
