package com.solsalix.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import java.util.Locale
import kotlin.text.Regex

private const val IZ_SEYFA = "safe-" // префикс имени копии из сейфа
private const val PERESYLKA = "fwd-" // префикс копии для пересылки
private const val TOLKO_PROSMOTR = "vo-" // префикс копии только для просмотра
val PICKED_MAX_VYSOTA = 180.dp // максимум высоты плитки выбранного файла
private const val COLLAPSE_LINES = 5 // строк до сворачивания длинного сообщения чата

// Без material-icons-extended — минимально нужная иконка: «−» для уменьшения шрифта.
private val FontStepRemoveIcon: ImageVector = ImageVector.Builder(
    name = "Filled.Remove", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f, autoMirror = false
).addPath(pathData = PathBuilder().apply { moveTo(19f, 13f); horizontalLineTo(5f); verticalLineToRelative(-2f); horizontalLineToRelative(14f); verticalLineToRelative(2f); close() }.nodes,
    pathFillType = DefaultFillType, fill = SolidColor(Color.Black), fillAlpha = 1f, strokeAlpha = 1f,
    strokeLineWidth = 1f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Bevel, strokeLineMiter = 1f).build()

// Начало строки со схемой адреса («scheme:»).
private val VID_ADRESA = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:")

/** Длительность как ММ:СС, ЧЧ:ММ:СС или ДД:ЧЧ:ММ, до дней включительно. */
fun fmtBlock(secs: Long): String {
    val d = secs / 86400; val h = secs % 86400 / 3600; val m = secs % 3600 / 60; val s = secs % 60
    // padStart only widens, so 100 or more days print as three digits.
    fun z(n: Long) = n.toString().padStart(2, '0')
    return when {
        // Once days appear, seconds are dropped: 90061 s gives "01:01:01".
        d > 0 -> "${z(d)}:${z(h)}:${z(m)}" // ДД:ЧЧ:ММ
        h > 0 -> "${z(h)}:${z(m)}:${z(s)}" // ЧЧ:ММ:СС
        else -> "${z(m)}:${z(s)}" // ММ:СС
    }
}

/** Размер файла коротко: 341.8 MB. */
fun fmtSize(bytes: Long, t: (String) -> String): String = when {
    // Uses decimal steps of 1000, and Locale.ROOT keeps "." as the separator whatever the device
    // locale. For example, 341_800_000 gives "341.8".
    bytes >= 1_000_000_000 -> "%.1f ".format(Locale.ROOT, bytes / 1e9) + t("chat.size_unit_gb")
    bytes >= 1_000_000 -> "%.1f ".format(Locale.ROOT, bytes / 1e6) + t("chat.size_unit_mb")
    bytes >= 1_000 -> "%.1f ".format(Locale.ROOT, bytes / 1e3) + t("chat.size_unit_kb")
    else -> "$bytes ${t("chat.size_unit_b")}"
}

/** Префикс имени файла из сейфа — содержит ПОМЕТКУ: safe-[vo-]<пометка>-ИМЯ. */
fun imyaKopiiSeyfa(mark: Pometka, viewOnly: Boolean): String {
    val vo = if (viewOnly) TOLKO_PROSMOTR else ""
    // The trailing "-" is the separator that pometkaImeni splits on, so a lowercased mark name
    // must not contain "-".
    return IZ_SEYFA + vo + mark.name.lowercase(Locale.ROOT) + "-"
}

/** Пометка из префикса имени saved-файла (safe-risky-doc.pdf → RISKY). По умолч. AS_IS, если префикса нет. */
fun pometkaImeni(imya: String): Pometka {
    if (!imya.startsWith(IZ_SEYFA)) return Pometka.AS_IS
    // Strips "vo-" only after "safe-", in the same order imyaKopiiSeyfa writes them. For example,
    // "safe-vo-risky-doc.pdf" yields "risky".
    val rest = imya.removePrefix(IZ_SEYFA).removePrefix(TOLKO_PROSMOTR).substringBefore('-')
    // An unknown or missing mark falls back to AS_IS instead of failing.
    return Pometka.values().firstOrNull { it.name.lowercase(Locale.ROOT) == rest } ?: Pometka.AS_IS
}

/** Плашка пометки под иконкой файла. Локализовано (Pometka.key); цвет: вторичный для CLEAN, иначе danger. */
@Composable
fun PometkaFaila(f: PickedFile, tag: String) {
    val t = rememberT()
    val text = t(f.pometka.key) + if (f.viewOnly) " · " + t("safe.view_only") else ""
    Text(text, fontSize = 10.sp, modifier = Modifier.testTag(tag), maxLines = 1,
        color = if (f.pometka == Pometka.CLEAN) SolsalixColors.textSecondary else SolsalixColors.danger)
}

/**
 * Fills both limits using Russian-locale digit grouping, so 24000 becomes "24 000" with a
 * locale-specific space.
 */
fun withLimits(template: String): String =
    template.replace("{bytes}", String.format(Locale("ru", "RU"), "%,d", 24_000))
        .replace("{chars}", String.format(Locale("ru", "RU"), "%,d", 12_000))

/** Длинное имя файла → «начало…хвост.расширение». Короткие — как есть. */
internal fun imyaSMnogotochiem(name: String): String {
    val limit = 28
    if (name.length <= limit) return name
    val dot = name.lastIndexOf('.')
    // расширение-хвост (если короткое); иначе просто последние 8 символов
    val tail = if (dot > 0 && name.length - dot <= 13) name.substring(dot - 4) else name.takeLast(8)
    // For a 40-character name ending in ".pdf", the tail is 8 characters and the head is 19, so
    // the result is exactly 28 characters including the "…".
    val headLen = limit - 1 - tail.length // 1 = место под «…»
    return name.take(headLen) + "…" + tail
}
