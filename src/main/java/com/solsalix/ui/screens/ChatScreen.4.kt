package com.solsalix.ui.screens

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.i18n.LocalLocale
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import uniffi.solsalix_ffi.BridgeDialogMessage

/** Вызов onReachTop при достижении верха ленты (только во время прокрутки пользователем). */
@Composable
fun DochitatVverh(
    listState: LazyListState,
    firstIndex: Int,
    onReachTop: () -> Unit
) {
    // derivedStateOf turns scroll changes into a single boolean, so the effect restarts only when
    // it flips. Requiring a scroll in progress means resting at index 0 without scrolling never
    // triggers it.
    val naVerhu by remember {
        derivedStateOf {
            listState.firstVisibleItemIndex == 0 && listState.isScrollInProgress
        }
    }
    // Keyed on firstIndex too, so the effect runs again after the list's first index changes while
    // the top is still reached, and onReachTop can fire once more.
    LaunchedEffect(naVerhu, firstIndex) {
        // A firstIndex of 0 or less never triggers onReachTop.
        if (naVerhu && firstIndex > 0) onReachTop()
    }
}

/** HH:mm или null для 0. */
fun vremyaSoobshcheniya(sentAtUnix: ULong): String? {
    // Zero means no send time, so the message gets no time label.
    if (sentAtUnix == 0UL) return null
    val formatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
    return formatter.format(Instant.ofEpochSecond(sentAtUnix.toLong()))
}

fun denSoobshcheniya(sentAtUnix: ULong): LocalDate? {
    if (sentAtUnix == 0UL) return null
    return Instant.ofEpochSecond(sentAtUnix.toLong()).atZone(ZoneId.systemDefault()).toLocalDate()
}

/** «Сегодня» / «Вчера» для соответствующих дат, иначе формат ICU для текущей локали приложения
 *  (например «16 мая» для dMMMM; «16 мая 2024»-форма — для дат не из текущего года). */
fun podpisDnya(den: LocalDate, segodnya: LocalDate, t: (String) -> String, yazyk: String): String {
    if (den == segodnya) return t("chat.today")
    if (den == segodnya.minusDays(1)) return t("chat.yesterday")
    val locale = Locale.forLanguageTag(yazyk)
    // The skeleton lets the locale pick field order. The year is added only for dates outside the
    // current year.
    val baza = DateFormat.getBestDateTimePattern(
        locale, if (den.year == segodnya.year) "dMMMM" else "dMMMMy"
    )
    return DateTimeFormatter.ofPattern(baza, locale).format(den)
}

/** Капсула-разделитель даты между сообщениями разных дней; показывается только перед первым
 *  сообщением дня, формат через android.text.format.DateFormat.getBestDateTimePattern. */
@Composable
fun PlashkaDnya(msgs: List<BridgeDialogMessage>, i: Int, tagPrefix: String) {
    val den = denSoobshcheniya(msgs[i].sentAtUnix) ?: return
    // The divider appears only when this message's day differs from the previous one. A previous
    // message with time 0 has no day, so the divider is shown.
    if (i > 0 && denSoobshcheniya(msgs[i - 1].sentAtUnix) == den) return
    val t = rememberT()
    val yazyk = LocalLocale.current
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(
            podpisDnya(den, LocalDate.now(), t, yazyk),
            color = SolsalixColors.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(SolsalixColors.surfaceSecondary)
                .padding(horizontal = 10.dp, vertical = 2.dp)
                .testTag("${tagPrefix}_day_$i"),
        )
    }
}
