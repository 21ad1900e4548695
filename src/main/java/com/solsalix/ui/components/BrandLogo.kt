/*
 * Draws a brand pack's logo on the main screen or in the menu, and sets the pack's icon as the
 * task icon in the recent-apps list. BrandLogo decides whether the logo reacts to gestures. If it
 * does, it attaches double-tap, long-hold and accessibility handlers and wraps the drawing in a
 * TooltipBox that only code can open. BrandLogoBody then picks what to draw: an empty placeholder
 * while the pack loads, the name as text when there are no bytes, a looping GIF through a platform
 * ImageView for a limited time, or a still bitmap. The GIF gives way to the bitmap when the timed
 * effect clears doCrutitsya.
 */
package com.solsalix.ui.components

import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.solsalix.Brand
import com.solsalix.BrandStore
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixTypo
import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Сколько держать палец на логотипе, чтобы показать подсказку. */
const val PODSKAZKA_UDERZHANIE_MS = 2_000L

// Размеры поля логотипа: главный экран и меню.
val POLE_GLAVNYY_W = 328.dp
val POLE_GLAVNYY_H = 160.dp
val POLE_MENYU_W = 200.dp
val POLE_MENYU_H = 48.dp

/** icon пэка ставится как иконка задачи в списке недавних приложений ОС. */
suspend fun setBrandTaskIcon(activity: Activity, brand: Brand) {
    // A pack without an icon leaves the current task icon unchanged.
    val raw = brand.icon ?: return
    // Decoding runs off the main thread; bytes that BitmapFactory cannot decode give null, and the
    // function then returns without touching the task.
    val bmp = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(raw, 0, raw.size) } ?: return
    // The TaskDescription constructor that takes a Bitmap is deprecated, hence the suppression.
    @Suppress("DEPRECATION")
    activity.setTaskDescription(ActivityManager.TaskDescription(null, bmp))
}

/**
 * Логотип пэка. Если он доступен для жестов, двойной тап открывает его через [onOpen],
 * а удержание показывает подсказку.
 */
@Composable
fun BrandLogo(
    brand: Brand,
    place: BrandPlace,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    tappable: Boolean = false,
    ignoreEst: Boolean = false,
) {
    val t = rememberT()
    val podskazka = rememberTooltipState()
    // Скоуп для показа подсказки из обработчика жестов.
    val zatushhit = rememberCoroutineScope()
    val testTag = if (place == BrandPlace.MAIN) "brand_logo_main" else "brand_logo_menu"
    // Без жестов логотип рисуется как есть, без подсказки.
    val zablokirovano = !(tappable && (!brand.est || ignoreEst))
    // Every way of opening (double tap and accessibility click) goes through this guard, so none
    // of them can call onOpen on a blocked logo.
    val zapustit = { if (!zablokirovano) onOpen() }
    val zhesty = if (zablokirovano) {
        Modifier.testTag(testTag)
    } else {
        Modifier
            .pointerInput(onOpen) {
                detectTapGestures(onDoubleTap = { zapustit() })
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets this detector see the press even after the
                    // tap detector above has consumed it.
                    awaitFirstDown(requireUnconsumed = false)
                    // konec is true if the finger lifts or the gesture is cancelled within 2000
                    // ms, and null if the time runs out while the finger is still down.
                    val konec = withTimeoutOrNull(PODSKAZKA_UDERZHANIE_MS) { waitForUpOrCancellation(); true }
                    // show() suspends while the tooltip is visible, so it runs in a separate
                    // coroutine and the gesture loop can go on.
                    if (konec == null) zatushhit.launch { podskazka.show() } // не отпустили — считаем удержание
                }
            }
            .semantics {
                this.role = Role.Button
                this.contentDescription = t("brand.tooltip_touch")
                onClick { zapustit(); true }
            }
            .testTag(testTag)
    }
    if (zablokirovano) {
        BrandLogoBody(brand, place, modifier, zhesty, round = 0)
    } else {
        // enableUserInput = false stops the TooltipBox from reacting to touches on its own, so the
        // tooltip appears only through podskazka.show() after a hold.
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = { Text(text = t("brand.tooltip_touch"), modifier = Modifier.widthIn(max = 260.dp).background(SolsalixColors.background, RoundedCornerShape(4.dp)).border(1.dp, SolsalixColors.textSecondary, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 4.dp), color = SolsalixColors.textSecondary, fontSize = SolsalixTypo.caption, textAlign = TextAlign.Center) },
            state = podskazka,
            focusable = false,
            enableUserInput = false,
        ) { BrandLogoBody(brand, place, modifier, zhesty, round = 0) }
    }
}

/**
 * Draws the logo content with the gesture modifier zhesty attached, and switches between
 * placeholder, text, animated and still views depending on the brand's load state, bytes, format
 * and place.
 */
@Composable
private fun BrandLogoBody(
    brand: Brand,
    place: BrandPlace,
    modifier: Modifier,
    zhesty: Modifier,
    round: Int,
) {
    val t = rememberT()

    if (!brand.loaded) {
        // Грузится — рисуем пустое место нужного размера, не сдвигая разметку.
        val h = if (place == BrandPlace.MAIN) POLE_GLAVNYY_H else POLE_MENYU_H
        // The placeholder keeps the same height and test tag but gets no gesture modifier, so a
        // logo that is still loading cannot be opened.
        Box(modifier = modifier.fillMaxWidth().height(h).testTag(if (place == BrandPlace.MAIN) "brand_logo_main" else "brand_logo_menu"))
        return
    }

    val raw = brand.bytes
    if (raw == null) {
        // Логотип не задан — показываем название текстом.
        if (place == BrandPlace.MAIN) {
            Text(
                text = "SOLSALIX",
                modifier = modifier.fillMaxWidth().then(zhesty),
                fontSize = SolsalixTypo.heading,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 4.sp,
                textAlign = TextAlign.Center,
            )
        } else {
            Text(text = "SOLSALIX", modifier = modifier.then(zhesty), fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp)
        }
        return
    }

    // GIF на главном крутится BrandStore.animationStopMs, потом показывается неподвижная картинка.
    val bitmap = remember(raw) {
        // The decoded bitmap is cached per array; Kotlin arrays compare by reference, so a new
        // array with the same content is decoded again. A null result means nothing is drawn once
        // the animation ends.
        BitmapFactory.decodeByteArray(raw, 0, raw.size)?.asImageBitmap()
    }
    // Системное отключение анимаций проверяем сами.
    val animated = place == BrandPlace.MAIN
        && brand.format == "gif"
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && ValueAnimator.areAnimatorsEnabled()
    // Starting from animated means the first frame already shows the GIF rather than the still
    // image.
    var doCrutitsya by remember(raw) { mutableStateOf(animated) }
    // The effect restarts whenever raw, round or animated changes, so each new round runs the GIF
    // again for the full time.
    LaunchedEffect(raw, round, animated) {
        if (!animated) return@LaunchedEffect
        doCrutitsya = true
        // How long the GIF runs comes from BrandStore.animationStopMs for these bytes; after that,
        // drawing switches to the still bitmap.
        delay(BrandStore.animationStopMs(raw))
        doCrutitsya = false
    }

    // Размер поля: главный крупный, меню 200×48.
    val razmer = if (place == BrandPlace.MAIN) modifier.fillMaxWidth().height(POLE_GLAVNYY_H) else modifier.widthIn(max = POLE_MENYU_W).height(POLE_MENYU_H)
    val vyravn = if (place == BrandPlace.MAIN) Alignment.Center else Alignment.CenterStart
    Box(modifier = razmer.then(zhesty), contentAlignment = vyravn) {
        val kartinka = if (place == BrandPlace.MAIN) Modifier
            .widthIn(max = POLE_GLAVNYY_W)
            .fillMaxSize()
        else Modifier.widthIn(max = POLE_MENYU_W).fillMaxSize()
        // The API level check is repeated here so that ImageDecoder and AnimatedImageDrawable,
        // which need API 28, are only reached on devices that have them.
        if (doCrutitsya && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // When round changes, the AndroidView is dropped and built again, so the factory runs
            // again and the animation starts from the first frame.
            key(round) {
                AndroidView(
                    factory = { ctx ->
                        ImageView(ctx).apply {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            // Bytes that ImageDecoder cannot read give a null drawable, which
                            // leaves the ImageView empty for the length of the animation.
                            val drawable = try {
                                ImageDecoder.decodeDrawable(
                                    ImageDecoder.createSource(ByteBuffer.wrap(raw))
                                )
                            } catch (e: IOException) {
                                null
                            }
                            setImageDrawable(drawable)
                            (drawable as? AnimatedImageDrawable)?.start()
                        }
                    },
                    modifier = kartinka,
                )
            }
        } else if (bitmap != null) {
            // ContentScale.Fit keeps the whole logo visible inside the field, aligned the same way
            // as the surrounding box.
            Image(
                bitmap = bitmap,
                contentDescription = t("brand.logo_alt"),
                modifier = kartinka,
                alignment = vyravn,
                contentScale = ContentScale.Fit,
            )
        }
    }
}
