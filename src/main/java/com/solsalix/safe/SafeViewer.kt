/*
 * Composables that open a Safe document through a decoder helper and show it as a rendered page, a
 * plain-text chunk or audio/video playback. SafeViewer and SafeViewOnlyDialog each build a suspend
 * opener lambda and pass it to SafeContentViewer, which holds all viewer state. Inside it, one
 * effect waits for the runtime's decoder slot, runs the opener and creates a SafeDecoderClient. A
 * second effect sends a request to that client again whenever the client, page, zoom, text offset
 * or video surface changes. Button and slider handlers only change that state or launch play,
 * pause and seek calls, and clearImage releases each bitmap before it is replaced.
 */
package com.solsalix.safe

import android.graphics.Bitmap
import android.view.Surface
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import com.solsalix.ui.components.BackArrow
import com.solsalix.ui.components.CompactIconButton
import com.solsalix.ui.components.SolsalixButton
import com.solsalix.ui.i18n.rememberT
import com.solsalix.ui.theme.SolsalixColors
import com.solsalix.ui.theme.SolsalixSpacing
import com.solsalix.ui.theme.SolsalixTypo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.SafeAnswer
import uniffi.solsalix_ffi.SafeBridgeException
import uniffi.solsalix_ffi.SafeDetails
import uniffi.solsalix_ffi.SafeVersion
import kotlin.math.max

/**
 * Decoder-Helper-backed viewer for one concrete Safe version.
 */
@Composable
fun SafeViewer(
    runtime: SafeRuntime,
    details: SafeDetails,
    version: SafeVersion?,
    onClose: () -> Unit,
) {
    // Values from the chosen version win; with a null version the whole document's media type and
    // size are used.
    val mediaType = version?.mediaType ?: details.mediaType
    val size = version?.size ?: details.size
    // The keyed remember keeps one lambda instance across recompositions. The lambda is a key of
    // the opening effect in SafeContentViewer, so only a new runtime, version, details or size
    // restarts opening.
    val open = remember(runtime, version, details, size) {
        suspend {
            // The cast throws if the command answers with any other SafeAnswer variant. That
            // exception reaches the viewer's generic catch and is shown as "safe.corrupt", unless
            // its message starts with "Decoder".
            val answer = runtime.command {
                if (version == null) {
                    it.view(details.document)
                } else {
                    it.viewVersion(details.document, version.version, version.representation)
                }
            } as SafeAnswer.Reader
            SafeReaderSource(runtime, answer.reader, size)
        }
    }
    // The size known here is shown at once, and viewOnly false means no watermark is drawn.
    SafeContentViewer(
        runtime, details.name, mediaType, size, open, false, onClose)
}

/**
 * Dedicated protected view-only surface.
 *
 * The dialog window is marked secure and fills the whole screen.
 */
@Composable
fun SafeViewOnlyDialog(
    runtime: SafeRuntime,
    request: SafeViewOnlyRequest,
    onClose: () -> Unit,
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // With decorFitsSystemWindows false the dialog draws under the system bars and keyboard,
        // so the system bar and IME paddings keep the viewer clear of them.
        Column(
            Modifier
                .fillMaxSize()
                .background(SolsalixColors.background)
                .systemBarsPadding()
                .imePadding()
                .padding(SolsalixSpacing.screenPadding)
                .testTag("safe_view_only_surface"),
        ) {
            // Keyed on the request, so a new request yields a new opener and restarts the viewer's
            // opening effect. openDecoderSource runs only inside that effect, not during
            // composition.
            val open = remember(request) {
                suspend { openDecoderSource(request) }
            }
            // A null size leaves the size line hidden until the opened source reports its size,
            // and true turns on the watermark.
            SafeContentViewer(
                runtime,
                request.name,
                request.mime,
                null,
                open,
                true,
                onClose,
            )
        }
    }
}

/**
 * Maps a failure to a translation key. Bridge exceptions go through safeErrorKey, and other
 * exceptions whose message starts with "Decoder" become "safe.helper_unavailable". Everything else
 * becomes "safe.corrupt", including a null message, since orEmpty turns it into "" and that does
 * not match.
 */
private fun viewerErrorKey(exception: Exception): String = if (exception is SafeBridgeException) {
    safeErrorKey(exception)
} else {
    when {
        exception.message.orEmpty().startsWith("Decoder") -> "safe.helper_unavailable"
        else -> "safe.corrupt"
    }
}

/**
 * One bounded viewer that is shared by ordinary Safe versions and View-only grants.
 *
 * The caller supplies the opener. Passing `null` size means the size is not known up
 * front; it is filled in from the opened source.
 */
@Composable
fun SafeContentViewer(
    runtime: SafeRuntime,
    name: String,
    mediaType: String,
    size: ULong?,
    open: suspend () -> DecoderSource,
    viewOnly: Boolean,
    onClose: () -> Unit,
) {
    val t = rememberT()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until opening succeeds. The render effect is keyed on it, so setting it triggers
    // the first request.
    val client = remember { mutableStateOf<SafeDecoderClient?>(null) }
    // Starts with the caller's size and is replaced by the opened source's size.
    val shownSize = remember { mutableStateOf(size) }
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val text = remember { mutableStateOf("") }
    // Zero-based page index, while pages stays 1 until a response reports a count.
    val page = remember { mutableIntStateOf(0) }
    val pages = remember { mutableIntStateOf(1) }
    // The image is drawn at the available width times this factor, and it is also sent as "scale".
    val zoom = remember { mutableIntStateOf(1) }
    // The text viewer uses three values: offset is the start sent with the text request,
    // nextOffset is the "next" value from the last response, and offsets is a stack of earlier
    // starts used by Previous.
    val offset = remember { mutableStateOf(0L) }
    val nextOffset = remember { mutableStateOf(0L) }
    val offsets = remember { mutableStateOf(listOf<Long>()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Starts true, so every control stays disabled until opening or the first request finishes.
    val busy = remember { mutableStateOf(true) }
    // Written by SafeSurfaceCallback. It is a key of the render effect, so a new surface resends
    // the media request.
    val surface = remember { mutableStateOf<Surface?>(null) }
    val duration = remember { mutableIntStateOf(0) }
    val position = remember { mutableFloatStateOf(0f) }
    // Classification examples: "video/mp4" counts as media and "application/pdf" counts as image.
    // Plain text needs an exact match, so "text/plain; charset=utf-8" ends up unsupported.
    val media = mediaType.startsWith("audio/") || mediaType.startsWith("video/")
    val image = mediaType in listOf("image/jpeg", "image/png", "image/webp", "application/pdf")
    val supported = image || media || mediaType == "text/plain"
    // Keyed on the runtime. The returned disposable receives the text, bitmap and client holders
    // and is disposed when the runtime changes or the viewer leaves composition.
    DisposableEffect(runtime) {
        SafeContentDisposable(text, bitmap, client, runtime)
    }
    // Opening reruns when the name, the media type or the opener (another version) changes. The
    // runtime's decoder slot is awaited before the source is opened. The timeout catch must come
    // before the CancellationException catch because it is a subclass of it. Any other
    // cancellation is rethrown so that leaving composition still stops the coroutine.
    LaunchedEffect(name, mediaType, open) {
        // Unsupported types never open a source, so the client stays null and the render effect
        // does nothing.
        if (!supported) {
            busy.value = false
            return@LaunchedEffect
        }
        try {
            runtime.awaitDecoderSlot()
            val source = open()
            shownSize.value = source.size
            client.value = SafeDecoderClient(context.applicationContext, runtime, source)
        } catch (exception: TimeoutCancellationException) {
            error.value = "safe.helper_unavailable"
            busy.value = false
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            error.value = viewerErrorKey(exception)
            busy.value = false
        }
    }
    // A change to any key cancels the running request and starts a new one. The
    // CancellationException rethrow below keeps that cancellation from being reported as an error.
    LaunchedEffect(client.value, page.intValue, zoom.intValue, offset.value, surface.value) {
        val active = client.value ?: return@LaunchedEffect
        // Video waits until the SurfaceView has produced a surface, but audio goes ahead without
        // one.
        if (media && surface.value == null && mediaType.startsWith("video/")) {
            return@LaunchedEffect
        }
        // Each request clears any previous error and disables the controls until the finally block
        // runs.
        busy.value = true
        error.value = null
        try {
            if (image) {
                // Sends request code 1 with the media type, page and zoom. A missing "pages" entry
                // in the response keeps the count at 1.
                val result = active.request(1, android.os.Bundle().apply {
                    putString("mime", mediaType)
                    putInt("page", page.intValue)
                    putInt("scale", zoom.intValue)
                }, true)
                pages.intValue = result.getInt("pages", 1)
                // The old bitmap is recycled only after the new one has been decoded on the IO
                // dispatcher. This way the Image never holds a recycled bitmap while the new one
                // is still loading.
                val rendered = withContext(Dispatchers.IO) {
                    renderSafeBitmap(result, active)
                }
                clearImage(bitmap)
                bitmap.value = rendered
            } else if (mediaType == "text/plain") {
                // Sends request code 3 with the current offset. getLong returns 0 when "next" is
                // absent, which keeps Next disabled.
                val result = active.request(3, android.os.Bundle().apply {
                    putLong("offset", offset.value)
                }, true)
                text.value = result.getString("text", "")
                nextOffset.value = result.getLong("next")
            } else if (media) {
                // The surface is attached only when one exists, and the slider is reset to the
                // start after each media request.
                val result = active.request(4, android.os.Bundle().apply {
                    surface.value?.let { putParcelable("surface", it) }
                }, true)
                duration.intValue = result.getInt("duration")
                position.floatValue = 0f
            }
        } catch (exception: TimeoutCancellationException) {
            // Both failure paths clear the image and the text, so stale content is never shown
            // next to an error.
            error.value = "safe.helper_unavailable"
            clearImage(bitmap)
            text.value = ""
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            error.value = viewerErrorKey(exception)
            clearImage(bitmap)
            text.value = ""
        } finally {
            busy.value = false
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .testTag("safe_viewer"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The system back gesture closes the viewer, just like the back arrow and the close
        // button.
        BackHandler(onBack = onClose)
        Row(verticalAlignment = Alignment.CenterVertically) {
            BackArrow(onClose, "safe_viewer_back")
            Text(
                name,
                Modifier.weight(1f),
                fontSize = SolsalixTypo.heading,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            CompactIconButton(
                "close",
                t("safe.close_properties"),
                onClose,
                Modifier.testTag("safe_viewer_close"),
            )
        }
        shownSize.value?.let { knownSize ->
            Text("$knownSize ${t("safe.bytes")}", fontSize = SolsalixTypo.caption)
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                if (!supported) {
                    Text(t("safe.unsupported"))
                }
                // An empty chunk shows nothing, because the text is also cleared on failure.
                if (text.value.isNotEmpty()) {
                    Text(
                        text.value,
                        Modifier.testTag("safe_viewer_text"),
                        fontSize = SolsalixTypo.body,
                    )
                }
                // The image width is the available width times zoom. For example, zoom 2 in a
                // 360dp box gives 720dp, reached through the horizontal scroll.
                bitmap.value?.let { image ->
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Image(
                                image.asImageBitmap(),
                                name,
                                Modifier
                                    .width(this@BoxWithConstraints.maxWidth * zoom.intValue)
                                    .testTag("safe_viewer_image"),
                            )
                        }
                    }
                }
                // The factory runs once, and the callback hands the holder's surface to the
                // surface state, which starts the media request.
                if (mediaType.startsWith("video/")) {
                    AndroidView(
                        factory = {
                            SurfaceView(it).apply {
                                holder.addCallback(SafeSurfaceCallback(surface))
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(260.dp),
                    )
                }
            }
            // Drawn after the scrolling content in the same Box, so it overlays the content at the
            // centre and does not scroll with it.
            if (viewOnly) {
                Text(
                    t("safe.view_only"),
                    Modifier
                        .align(Alignment.Center)
                        .rotate(-25f)
                        .testTag("safe_watermark"),
                    color = SolsalixColors.textSecondary.copy(alpha = 0.35f),
                    fontSize = 28.sp,
                )
            }
        }
        if (busy.value) {
            Text(t("safe.working"))
        }
        error.value?.let { errorKey ->
            Text(
                t(errorKey),
                Modifier.testTag("safe_viewer_error"),
                color = SolsalixColors.danger,
            )
        }
        // Page buttons keep the index inside 0 until pages - 1. For example, with pages 3 at page
        // 2 the label reads "3 / 3" and Next is disabled.
        if (mediaType == "application/pdf") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SolsalixButton(
                    t("safe.previous"),
                    { page.intValue -= 1 },
                    Modifier
                        .weight(1f)
                        .testTag("safe_page_previous"),
                    !busy.value && page.intValue > 0,
                )
                Text("${page.intValue + 1} / ${pages.intValue}")
                SolsalixButton(
                    t("safe.next"),
                    { page.intValue += 1 },
                    Modifier
                        .weight(1f)
                        .testTag("safe_page_next"),
                    !busy.value && page.intValue + 1 < pages.intValue,
                )
            }
        }
        if (mediaType == "text/plain") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SolsalixButton(
                    t("safe.previous"),
                    {
                        // Pops the most recent saved start into offset, which reruns the render
                        // effect for that chunk.
                        offset.value = offsets.value.last()
                        offsets.value = offsets.value.dropLast(1)
                    },
                    Modifier
                        .weight(1f)
                        .testTag("safe_page_previous"),
                    !busy.value && offsets.value.isNotEmpty(),
                )
                SolsalixButton(
                    t("safe.next"),
                    {
                        // Pushes the current start and keeps only the last 100, so Previous can
                        // step back at most 100 chunks.
                        offsets.value = (offsets.value + offset.value).takeLast(100)
                        offset.value = nextOffset.value
                    },
                    Modifier
                        .weight(1f)
                        .testTag("safe_page_next"),
                    !busy.value &&
                        nextOffset.value > offset.value &&
                        shownSize.value?.let { nextOffset.value.toULong() < it } == true,
                )
            }
        }
        if (media) {
            // The range floor of 1 keeps the range valid while the duration is 0. Seeking is sent
            // only when the drag ends, not on every change.
            Slider(
                value = position.floatValue,
                onValueChange = { position.floatValue = it },
                modifier = Modifier.testTag("safe_media_seek"),
                enabled = !busy.value,
                valueRange = 0f..max(duration.intValue, 1).toFloat(),
                onValueChangeFinished = {
                    scope.launch { sendSeek(client, position, error) }
                },
                colors = SliderDefaults.colors(
                    thumbColor = SolsalixColors.textPrimary,
                    activeTrackColor = SolsalixColors.border,
                    inactiveTrackColor = SolsalixColors.disabled,
                ),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Play and pause run in the composition's scope, and each receives the error state
                // so a failure is shown below the content.
                SolsalixButton(
                    t("safe.play"),
                    { scope.launch { sendPlay(client, error) } },
                    Modifier
                        .weight(1f)
                        .testTag("safe_media_play"),
                    !busy.value,
                )
                SolsalixButton(
                    t("safe.pause"),
                    { scope.launch { sendPause(client, error) } },
                    Modifier
                        .weight(1f)
                        .testTag("safe_media_pause"),
                    !busy.value,
                )
            }
        }
    }
}

/**
 * Skips a bitmap that is already recycled. eraseColor(0) overwrites every pixel before recycle
 * frees it, and the state is set to null in every case.
 */
internal fun clearImage(state: MutableState<Bitmap?>) {
    state.value?.takeIf { !it.isRecycled }?.apply {
        eraseColor(0)
        recycle()
    }
    state.value = null
}
