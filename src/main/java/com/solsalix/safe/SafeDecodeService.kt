package com.solsalix.safe

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import android.view.Surface
import java.io.DataOutputStream
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.concurrent.thread

/**
 * 48 MiB: 48 × 1024 × 1024 = 50,331,648 bytes.
 */
internal const val MAX_STRIP_BYTES = 48 * 1024 * 1024

/** The most pixels one rendered page may have (renderSafeBitmap checks the same bound). */
private const val MAX_PIXELS = 16_000_000L

/** The width a page is rendered at for zoom 1. */
private const val PAGE_WIDTH = 1080

/** Text is shown in pages of this many bytes at most. */
private const val TEXT_PAGE_BYTES = 16 * 1024

/** How long a reply waits for a small output to be written whole before it is sent. */
private const val OUTPUT_HEAD_START_MS = 100L

/**
 * The decoder helper: an isolated-process service (no access to the app's files) that the viewer
 * binds and talks to over a Messenger. Plaintext reaches it only through the read-only descriptor
 * in each request's "input"; a message's `what` is the kind, `arg1` the sequence the reply repeats.
 * Kinds: 1 renders an image or a PDF page into ARGB rows on a pipe (then `what` 10 when written),
 * 3 reads a page of text, 4 prepares audio or video, 5/6/7 play, pause and seek, 9 ends the helper.
 */
class SafeDecodeService : Service() {
    private val messenger by lazy { Messenger(Handler(Looper.getMainLooper(), ::handle)) }
    private var player: MediaPlayer? = null
    private var playing: ParcelFileDescriptor? = null

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    private fun handle(message: Message): Boolean {
        val reply = Bundle()
        val input = message.data.getParcelable<ParcelFileDescriptor>("input")
        try {
            when (message.what) {
                1 -> render(message, input!!, reply)
                3 -> text(input!!, message.data.getLong("offset"), reply)
                4 -> prepare(input!!, message.data.getParcelable("surface"), reply)
                5 -> checkNotNull(player).start()
                6 -> checkNotNull(player).pause()
                7 -> checkNotNull(player).seekTo(message.data.getInt("position"))
                9 -> {
                    release()
                    stopSelf()
                    // The client waits for this process to end before it lets another helper start.
                    if (Process.isIsolated()) Process.killProcess(Process.myPid())
                    return true
                }
                else -> reply.putBoolean("error", true)
            }
        } catch (e: Exception) {
            reply.putBoolean("error", true)
        } finally {
            // The media player keeps its own descriptor; every other input is done with.
            if (message.what != 4) runCatching { input?.close() }
        }
        answer(message, message.what, reply)
        // From the helper's own process the reply carried a copy of the output, so this one is done
        // with; in the viewer's process it is the viewer's own.
        if (Process.isIsolated()) reply.getParcelable<ParcelFileDescriptor>("output")?.let { runCatching { it.close() } }
        return true
    }

    private fun answer(request: Message, what: Int, data: Bundle) {
        val to = request.replyTo ?: return
        runCatching { to.send(Message.obtain(null, what).apply { arg1 = request.arg1; this.data = data }) }
    }

    private fun render(message: Message, input: ParcelFileDescriptor, reply: Bundle) {
        val mime = message.data.getString("mime").orEmpty()
        val scale = message.data.getInt("scale", 1).coerceIn(1, 4)
        val bitmap = if (mime == "application/pdf") {
            PdfRenderer(input).use { pdf ->
                reply.putInt("pages", pdf.pageCount)
                pdf.openPage(message.data.getInt("page").coerceIn(0, pdf.pageCount - 1)).use { page ->
                    val width = minOf(PAGE_WIDTH * scale,
                        Math.sqrt(MAX_PIXELS.toDouble() * page.width / page.height).toInt()).coerceAtLeast(1)
                    val height = (width.toLong() * page.height / page.width).toInt().coerceAtLeast(1)
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                        it.eraseColor(Color.WHITE)
                        page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        } else {
            reply.putInt("pages", 1)
            decodeImage(input, scale)
        }
        val (read, write) = ParcelFileDescriptor.createPipe()
        reply.putInt("width", bitmap.width)
        reply.putInt("height", bitmap.height)
        reply.putParcelable("output", read)
        // The looper recycles the request once it is handled: the notice goes to a copy of it.
        val request = Message.obtain(message)
        val writer = thread(name = "safe-decoder-output") {
            val failed = runCatching {
                DataOutputStream(ParcelFileDescriptor.AutoCloseOutputStream(write).buffered()).use { out ->
                    val row = IntArray(bitmap.width)
                    for (y in 0 until bitmap.height) {
                        bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
                        row.forEach(out::writeInt)
                    }
                    row.fill(0)
                }
            }.isFailure
            bitmap.eraseColor(Color.TRANSPARENT)
            bitmap.recycle()
            answer(request, 10, Bundle().apply { putBoolean("error", failed) })
        }
        // A small page fits the pipe and is written before the reply goes; a large one is read by
        // the client while it is written.
        writer.join(OUTPUT_HEAD_START_MS)
    }

    private fun decodeImage(input: ParcelFileDescriptor, scale: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The size is read as a stream, which leaves the descriptor open for the pixels
        // (decodeFileDescriptor closes a descriptor that it reads as a stream).
        FileInputStream(input.fileDescriptor).channel.position(0)
        BitmapFactory.decodeStream(FileInputStream(input.fileDescriptor), null, bounds)
        var sample = 1
        val limit = minOf(MAX_PIXELS, PAGE_WIDTH.toLong() * PAGE_WIDTH * 4 * scale * scale)
        while (bounds.outWidth.toLong() * bounds.outHeight / (sample.toLong() * sample) > limit) sample *= 2
        FileInputStream(input.fileDescriptor).channel.position(0)
        // Mutable, so that it can be wiped once it is written out.
        return checkNotNull(BitmapFactory.decodeFileDescriptor(input.fileDescriptor, null,
            BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888; inMutable = true })) { "Not an image" }
    }

    /** A page of text from [offset]: whole characters only, and `next` where the following page starts. */
    private fun text(input: ParcelFileDescriptor, offset: Long, reply: Bundle) {
        val channel = FileInputStream(input.fileDescriptor).channel
        val buffer = ByteBuffer.allocate(TEXT_PAGE_BYTES)
        channel.position(offset)
        while (buffer.hasRemaining() && channel.read(buffer) > 0) Unit
        buffer.flip()
        var length = buffer.limit()
        val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        // A page that ends inside a character ends before it instead.
        while (true) {
            try {
                reply.putString("text", decoder.decode(ByteBuffer.wrap(buffer.array(), 0, length)).toString())
                break
            } catch (e: CharacterCodingException) {
                check(length > 0 && buffer.limit() - length < 4) { "Not text" }
                length -= 1
            }
        }
        buffer.array().fill(0)
        reply.putLong("next", offset + length)
    }

    private fun prepare(input: ParcelFileDescriptor, surface: Surface?, reply: Bundle) {
        release()
        playing = input
        player = MediaPlayer().apply {
            setDataSource(input.fileDescriptor)
            surface?.let(::setSurface)
            prepare()
            reply.putInt("duration", duration)
        }
    }

    private fun release() {
        runCatching { player?.release() }
        player = null
        runCatching { playing?.close() }
        playing = null
    }
}
