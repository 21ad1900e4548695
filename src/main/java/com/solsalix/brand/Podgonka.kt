/*
 * Turns an image picked by URI into a 984×480 PNG logo and a 256×256 PNG icon, and for multi-frame
 * GIFs also tries to build a 656×320 looping animation. podognat checks the GIF signature and
 * routes to the still path or the GIF path. The still path decodes with downsampling, optionally
 * clears the background and crops, then fits the result into transparent canvases. The GIF path
 * reads the bytes once and walks frames repeatedly with Prohod: it makes the logo and icon from
 * the first frame, widens the crop box over sampled frames, and then animaciya encodes, rejects
 * flashing, checks size and format, and re-decodes to compare transparency. Cancellation through
 * zhiv propagates, other failures become Otkaz codes, and intermediate bitmaps are recycled in
 * finally blocks.
 */
package com.solsalix.brand

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.GifHeaderParser
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.gifencoder.AnimatedGifEncoder
import com.solsalix.BrandStore
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.BitSet
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/** Подгонка картинки под логотип: PNG 984×480 и иконка 256×256, для GIF ещё и анимация 656×320. */
object Podgonka {

    /** Минимальный скачок яркости пикселя между кадрами, который считается вспышкой. */
    private const val POROG = 0.1f
    /** Пиксель, который до скачка уже ярче этого, не учитывается. */
    private const val POTOLOK = 0.8f
    /** Доля пикселей кадра, при которой скачок считается вспышкой. */
    private const val DOLYA = 0.25f
    /** Больше стольких вспышек в секунду анимация не принимается. */
    private const val MAX_VSPYSHEK = 3

    /**
     * Logo canvas size; it is also the target used to choose how much to downsample while
     * decoding.
     */
    private const val PNG_W = 984
    private const val PNG_H = 480
    /**
     * Animation frame size; the per-frame pixel buffers in the encoder and in the round-trip check
     * are sized GIF_W*GIF_H.
     */
    private const val GIF_W = 656
    private const val GIF_H = 320

    /** Фоны, на которых проверяется мигание анимации (белый и тёмно-синий). */
    private val FONY = arrayOf(intArrayOf(255, 255, 255), intArrayOf(0x1B, 0x24, 0x31))

    /**
     * format is "png" or "gif" and says what logo holds; icon is a PNG in both cases.
     */
    class Itog(val logo: ByteArray, val format: String, val icon: ByteArray)

    /**
     * The codes raised here are "kartinka" for unreadable or unencodable input and "pustaya" for a
     * fully transparent picture.
     */
    class Otkaz(val code: String) : Exception(code)

    /** Подгоняет картинку по uri; любой сбой, кроме отмены, отдаётся как Otkaz. */
    fun podognat(
        resolver: ContentResolver,
        uri: Uri,
        ubratFon: Boolean = false,
        zhiv: () -> Boolean = { true },
    ): Result<Itog> = try {
        // The signature check reads only six bytes, so a non-GIF is never buffered whole.
        Result.success(
            if (eGif(resolver, uri)) gif(resolver, uri, ubratFon, zhiv)
            else nepodvizhnaya(resolver, uri, ubratFon)
        )
    } catch (e: CancellationException) {
        // java.util.concurrent.CancellationException extends IllegalStateException, so it must be
        // caught before Exception, or a cancel raised via zhiv would turn into a failed Result.
        throw e
    } catch (e: Otkaz) {
        // An Otkaz keeps its specific code instead of being replaced by the generic one.
        Result.failure(e)
    } catch (e: Exception) {
        // Any other error, such as I/O or a decoder failure, becomes the generic "kartinka".
        Result.failure(Otkaz("kartinka"))
    } catch (e: OutOfMemoryError) {
        // Слишком большая картинка не должна ронять приложение.
        Result.failure(Otkaz("kartinka"))
    }

    /** Одна неподвижная картинка: при желании без фона и обрезанная по содержимому. */
    private fun nepodvizhnaya(resolver: ContentResolver, uri: Uri, ubratFon: Boolean): Itog {
        // A null comes from a missing stream or unreadable dimensions.
        val bmp = dekodirovat(resolver, uri) ?: throw Otkaz("kartinka")
        try {
            // Rejected before any work; the outer finally still recycles bmp.
            if (pustoy(bmp)) throw Otkaz("pustaya")
            val px = pikseli(bmp)
            // fonKraya may return null, and then no pixels are cleared.
            val fon = if (ubratFon) FonPoForme.fonKraya(px, bmp.width, bmp.height) else null
            if (fon != null) FonPoForme.ochistit(px, bmp.width, bmp.height, fon, false)
            // px may have been changed by ochistit, so a fresh bitmap is built from the array
            // instead of reusing bmp.
            val kadr = Bitmap.createBitmap(px, bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
            try {
                // The crop box is taken from the cleaned pixels, so removed background does not
                // count as content.
                return izKadra(kadr, if (ubratFon) FonPoForme.ramka(px, bmp.width, bmp.height) else null)
            } finally {
                kadr.recycle()
            }
        } finally {
            bmp.recycle()
        }
    }

    /**
     * Row stride equals width, so the array holds width*height packed ARGB ints.
     */
    private fun pikseli(b: Bitmap): IntArray {
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        return px
    }

    /** Вырезает рамку (в долях кадра); без рамки отдаёт тот же кадр. */
    private fun obrezat(b: Bitmap, rm: FonPoForme.Ramka?): Bitmap {
        if (rm == null) return b
        // Left and top are floored and right and bottom ceiled, so partly covered edge pixels
        // stay; e.g. l=0.1 and r=0.9 on width 985 give 98 and ceil(886.5)=887.
        val l = floor(rm.l * b.width).toInt()
        val t = floor(rm.t * b.height).toInt()
        val r = ceil(rm.r * b.width).toInt().coerceAtMost(b.width)
        val niz = ceil(rm.b * b.height).toInt().coerceAtMost(b.height)
        // Width and height are forced to at least 1 so a degenerate box cannot make createBitmap
        // throw; the result may be the source itself, which is why izKadra compares references
        // before recycling.
        return Bitmap.createBitmap(b, l, t, (r - l).coerceAtLeast(1), (niz - t).coerceAtLeast(1))
    }

    /**
     * The caller owns kadr; only a separately created crop is recycled here.
     */
    private fun izKadra(kadr: Bitmap, ramka: FonPoForme.Ramka? = null): Itog {
        val obrezannyi = obrezat(kadr, ramka)
        try {
            return izObrezannogoKadra(obrezannyi)
        } finally {
            if (obrezannyi != kadr) obrezannyi.recycle()
        }
    }

    /**
     * Both outputs scale the same cropped frame; the nested finally recycles logo even when making
     * or encoding the icon fails.
     */
    private fun izObrezannogoKadra(kadr: Bitmap): Itog {
        val logo = vpisat(kadr, PNG_W, PNG_H)
        try {
            val icon = vpisat(kadr, 256, 256)
            try {
                return Itog(png(logo), "png", png(icon))
            } finally {
                icon.recycle()
            }
        } finally {
            logo.recycle()
        }
    }

    /** Декод с уменьшением; на старых версиях поворот берётся из EXIF. */
    private fun dekodirovat(resolver: ContentResolver, uri: Uri): Bitmap? {
        // ImageDecoder handles orientation itself, so the manual EXIF rotation below is needed
        // only on older API levels.
        if (Build.VERSION.SDK_INT >= 28) {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { dec, info, _ ->
                dec.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                // The sample size is computed from the full source dimensions reported before
                // decoding.
                dec.setTargetSampleSize(dolyaFoto(info.size.width, info.size.height))
            }
        }
        // A bounds-only pass reads the dimensions without allocating pixels; the stream is
        // consumed, so it is opened again for each later step.
        val meta = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (resolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, meta) }
        // Non-positive dimensions mean the data was not a decodable image.
        if (meta.outWidth <= 0 || meta.outHeight <= 0) return null
        val opts = BitmapFactory.Options().apply {
            inSampleSize = dolyaFoto(meta.outWidth, meta.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val kadr = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: return null
        // Any failure while reading EXIF is treated as normal orientation rather than failing the
        // decode.
        val orientaciya = try {
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        } catch (e: Exception) {
            null
        } ?: ExifInterface.ORIENTATION_NORMAL
        // Mirrored orientations are built as a rotation followed by a horizontal mirror; normal or
        // unknown values leave the matrix as identity.
        val mtrx = Matrix().apply {
            when (orientaciya) {
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> { setRotate(180f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(-90f); postScale(-1f, 1f) }
            }
        }
        // No rotation needed, so the decoded bitmap is returned without a copy.
        if (mtrx.isIdentity) return kadr
        // filter=true smooths the transformed pixels; the original is recycled only when a new
        // bitmap came back.
        return Bitmap.createBitmap(kadr, 0, 0, kadr.width, kadr.height, mtrx, true).also {
            if (it != kadr) kadr.recycle()
        }
    }

    /** Делитель при декоде фото: хватает и для альбомной, и для книжной ориентации. */
    internal fun dolyaFoto(w: Int, h: Int): Int {
        // Guards against division by zero in the ratio below.
        if (w <= 0 || h <= 0) return 1
        // The larger of the fit ratios for w×h and for h×w keeps the decode large enough in either
        // orientation; e.g. 4000×3000 gives min(0.246, 0.16)=0.16 and, swapped, min(0.328,
        // 0.12)=0.12, so 0.16 is used and floor(1/0.16)=6.
        val dolya = max(dolyaVpisaniya(w, h, PNG_W, PNG_H), dolyaVpisaniya(h, w, PNG_W, PNG_H))
        // A ratio of 1 or more means the picture already fits, so there is no downsampling;
        // flooring never shrinks it below the size it will be drawn at.
        return if (dolya >= 1.0) 1 else floor(1.0 / dolya).toInt().coerceAtLeast(1)
    }

    /**
     * Same rule for one orientation and any field; the GIF path uses it for both the logo field
     * and the animation field.
     */
    internal fun dolyaKadra(w: Int, h: Int, poleW: Int, poleH: Int): Int {
        val dolya = dolyaVpisaniya(w, h, poleW, poleH)
        return if (dolya >= 1.0) 1 else floor(1.0 / dolya).toInt().coerceAtLeast(1)
    }

    /**
     * The smaller axis ratio is the scale at which w×h just fits inside the field.
     */
    private fun dolyaVpisaniya(w: Int, h: Int, poleW: Int, poleH: Int): Double =
        min(poleW.toDouble() / w, poleH.toDouble() / h)

    /** Вписывает картинку по центру прозрачного поля w×h с сохранением пропорций. */
    internal fun vpisat(src: Bitmap, w: Int, h: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // With the smaller ratio the picture touches two opposite sides; e.g. 1000×1000 into
        // 984×480 gives k=0.48, drawn 480×480 at x 252 to 732, and the rest stays transparent
        // because a new ARGB_8888 bitmap starts as zeros. Smaller pictures are scaled up.
        val k = min(w.toFloat() / src.width, h.toFloat() / src.height)
        val sw = src.width * k
        val sh = src.height * k
        Canvas(bitmap).drawBitmap(
            src, null, RectF((w - sw) / 2, (h - sh) / 2, (w + sw) / 2, (h + sh) / 2),
            Paint(Paint.FILTER_BITMAP_FLAG)
        )
        return bitmap
    }

    /** Полностью прозрачная картинка. */
    internal fun pustoy(b: Bitmap): Boolean {
        // Scans one row at a time to avoid a full-frame array and stops at the first pixel with
        // nonzero alpha; a bitmap with no rows counts as empty.
        val w = b.width
        val stroka = IntArray(w)
        for (y in 0 until b.height) {
            b.getPixels(stroka, 0, b.width, 0, y, b.width, 1)
            for (x in 0 until w) if (stroka[x] ushr 24 != 0) return false
        }
        return true
    }

    /**
     * PNG is lossless, so the quality argument has no effect.
     */
    private fun png(b: Bitmap) = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    private fun eGif(resolver: ContentResolver, uri: Uri): Boolean {
        // A missing stream or fewer than six bytes means the data is not treated as GIF; GIF87a
        // and GIF89a are the two GIF signatures.
        val buf = ByteArray(6)
        val stream = resolver.openInputStream(uri) ?: return false
        if (stream.use { prochitatDo(it, buf) } < 6) return false
        val s = String(buf, Charsets.US_ASCII)
        return s == "GIF87a" || s == "GIF89a"
    }

    /** Читает до заполнения буфера или конца потока; возвращает число прочитанных байт. */
    private fun prochitatDo(input: InputStream, buf: ByteArray): Int {
        // InputStream.read may return fewer bytes than requested, so reading loops until the
        // buffer is full or the stream ends.
        var i = 0
        while (i < buf.size) {
            val read = input.read(buf, i, buf.size - i)
            if (read < 0) break
            i += read
        }
        return i
    }

    /** Весь поток в память; если он больше предела, null. */
    private fun prochitat(resolver: ContentResolver, uri: Uri, predel: Long): ByteArray? {
        // The limit is checked after each write, so up to predel plus one 64 KiB chunk can be
        // buffered before null is returned; a missing stream also gives null.
        val stream = resolver.openInputStream(uri) ?: return null
        stream.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(65536)
            while (true) {
                val read = input.read(buf)
                if (read < 0) return out.toByteArray()
                out.write(buf, 0, read)
                if (out.size() > predel) return null
            }
        }
    }

    /** GIF: логотип и иконка по первому кадру, плюс ужатая анимация, если она проходит проверки. */
    private fun gif(
        resolver: ContentResolver,
        uri: Uri,
        ubratFon: Boolean,
        zhiv: () -> Boolean,
    ): Itog {
        // One eighth of the maximum heap bounds both the file size in bytes and the canvas pixel
        // count below.
        val cap = Runtime.getRuntime().maxMemory() / 8
        // A file too big to buffer, or one that cannot be opened, is still handled as a single
        // still image.
        val bytes = prochitat(resolver, uri, cap) ?: return nepodvizhnaya(resolver, uri, ubratFon)
        val header = GifHeaderParser().setData(bytes).parseHeader()
        val w = header.width
        val h = header.height
        // toLong keeps the area product from overflowing Int for large declared canvases.
        if (header.status != GifDecoder.STATUS_OK || header.numFrames <= 0 || w <= 0 || h <= 0 ||
            w.toLong() * h > cap
        ) return nepodvizhnaya(resolver, uri, ubratFon)
        // Первый проход: число кадров, задержки в сотых долях секунды и первый кадр.
        val (n, sotye, gidPx) = try {
            Prohod(bytes, dolyaKadra(w, h, PNG_W, PNG_H)).use { p ->
                val kadrov = p.n
                Triple(kadrov, IntArray(kadrov) { max(1, p.zaderzhka(it) / 10) }, p.dalee())
            }
        } catch (e: Exception) {
            // Any decoding error in the first pass falls back to the still path.
            return nepodvizhnaya(resolver, uri, ubratFon)
        }
        // Only the first frame is checked; a GIF whose first frame is blank is rejected even if
        // later frames have content.
        if (pustoy(gidPx)) {
            gidPx.recycle()
            throw Otkaz("pustaya")
        }
        val gidPk = pikseli(gidPx)
        val fon = if (ubratFon) FonPoForme.fonKraya(gidPk, gidPx.width, gidPx.height) else null
        if (fon != null) FonPoForme.ochistit(gidPk, gidPx.width, gidPx.height, fon, n > 1)
        var gidRamka = if (ubratFon) FonPoForme.ramka(gidPk, gidPx.width, gidPx.height) else null
        // Sample size for the 656×320 field, shared by the sampling pass and the encoder; crop
        // boxes are fractions of the frame, so boxes from frames decoded at different sample sizes
        // can be merged.
        val skl = dolyaKadra(w, h, GIF_W, GIF_H)
        if (ubratFon && n > 1) {
            // Рамка должна вместить содержимое всех кадров, что войдут в анимацию.
            val vybork = vyborka(sotye, min(n, 60))
            try {
                val gvardia = Prohod(bytes, skl)
                gvardia.use {
                    var v = 0
                    var idx = 0
                    // The decoder only moves forward, so every frame up to the last chosen index
                    // is decoded, even ones that are skipped.
                    while (idx <= vybork.last()[0]) {
                        if (!zhiv()) throw CancellationException()
                        val bmp = gvardia.dalee()
                        try {
                            // vyborka returns indices in increasing order with no repeats, so v
                            // advances at most once per decoded frame.
                            if (idx == vybork[v][0]) {
                                val px = pikseli(bmp)
                                if (fon != null) FonPoForme.ochistit(px, bmp.width, bmp.height, fon, true)
                                FonPoForme.ramka(px, bmp.width, bmp.height)?.let {
                                    // Frames with no visible content return null and leave the box
                                    // unchanged.
                                    gidRamka = gidRamka?.let { o -> o.vmeste(it) } ?: it
                                }
                                v++
                            }
                        } finally {
                            bmp.recycle()
                        }
                        idx++
                    }
                }
            } catch (e: CancellationException) {
                // The first-frame bitmap is released before cancellation propagates.
                gidPx.recycle()
                throw e
            } catch (e: Exception) {
                gidPx.recycle()
                // A failure while sampling frames drops the GIF handling entirely and uses the
                // still path.
                return nepodvizhnaya(resolver, uri, ubratFon)
            }
        }
        // Built from the cleaned first-frame pixels rather than the decoded bitmap.
        val kadr = Bitmap.createBitmap(gidPk, gidPx.width, gidPx.height, Bitmap.Config.ARGB_8888)
        gidPx.recycle()
        val gid = try {
            izKadra(kadr, gidRamka)
        } finally {
            kadr.recycle()
        }
        // A single-frame GIF yields only the PNG logo and icon.
        if (n < 2) return gid
        // Анимация необязательна: при её сбое остаётся статичный итог.
        val gif = try {
            // Cancellation propagates; any other error or out-of-memory leaves gif null, so the
            // static result is returned.
            animaciya(bytes, skl, sotye, zhiv, fon, gidRamka)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        }
        // On success the logo becomes the GIF bytes while the icon stays the first-frame PNG.
        return if (gif != null) Itog(gif, "gif", gid.icon) else gid
    }

    /** Кодирует анимацию, при неудаче уменьшая число кадров и глубину цвета. */
    private fun animaciya(
        bytes: ByteArray,
        dolya: Int,
        sotye: IntArray,
        zhiv: () -> Boolean,
        fon: IntArray?,
        gidRamka: FonPoForme.Ramka?,
    ): ByteArray? {
        // Each retry halves the frame count and raises the colour reduction up to 3; e.g. 60, 30,
        // 15, 7, 3 frames with reduction 0, 1, 2, 3, 3, stopping once fewer than 2 frames are
        // left.
        var bylo = min(sotye.size, 60)
        var ponizhenie = 0
        while (bylo >= 2) {
            val vybork = vyborka(sotye, bylo)
            // vyborka can return fewer entries than asked when one frame covers several slices.
            if (vybork.size < 2) return null
            // A null from zakodirovat means the animation flashes too often; that ends the attempt
            // without trying fewer frames.
            val rezultat = zakodirovat(bytes, dolya, vybork, ponizhenie, zhiv, fon, gidRamka) ?: return null
            val (gif, maski) = rezultat
            // Accepted only at most 2 MiB and when BrandStore.check reports "gif"; otherwise the
            // loop retries smaller.
            if (gif.size <= 2 * 1024 * 1024 && BrandStore.check(gif).getOrNull() == "gif") {
                // The round-trip comparison decides the result; a mismatch is not retried.
                return if (sovpadaet(gif, maski, zhiv)) gif else null
            }
            bylo /= 2
            ponizhenie = min(ponizhenie + 1, 3)
        }
        return null
    }

    /**
     * Выбирает не больше m кадров: пары (индекс кадра, длительность в сотых), общая
     * длительность делится на m равных отрезков.
     */
    internal fun vyborka(sotye: IntArray, m: Int): List<IntArray> {
        // With no more frames than m, every frame is kept with its own duration.
        if (sotye.size <= m) return sotye.indices.map { intArrayOf(it, sotye[it]) }
        var vertushka = 0L
        val dlinnost = sotye.sumOf { it.toLong() }
        val sostav = ArrayList<IntArray>()
        var n = 0
        for (kvant in 0 until m) {
            // Slice bounds use Long integer division; consecutive bounds line up, so slice lengths
            // add up to the total exactly.
            val nachal = kvant * dlinnost / m
            val konec = (kvant + 1) * dlinnost / m
            // vertushka is the start time of frame n; n moves on to the frame playing at the slice
            // start, but never past the last frame.
            while (n + 1 < sotye.size && vertushka + sotye[n] <= nachal) vertushka += sotye[n++]
            val rezh = (konec - nachal).toInt()
            // A frame covering several slices gets one entry with their lengths summed; e.g.
            // [10,10,80] with m=2: total 100, slice 0–50 picks frame 0, slice 50–100 advances to
            // frame 2, giving [[0,50],[2,50]], and frame 1 is dropped.
            if (sostav.isNotEmpty() && sostav.last()[0] == n) sostav.last()[1] += rezh
            else sostav += intArrayOf(n, rezh)
        }
        return sostav
    }

    /** Собирает GIF по плану; вместе с ним отдаёт маски прозрачности кадров. null, если анимация мигает. */
    private fun zakodirovat(
        bytes: ByteArray, dolya: Int, sostav: List<IntArray>,
        ponizhenie: Int, zhiv: () -> Boolean, fon: IntArray?,
        gidRamka: FonPoForme.Ramka?,
    ): Pair<ByteArray, List<BitSet>>? {
        val gif = ByteArrayOutputStream()
        val enc = AnimatedGifEncoder()
        // In this encoder a repeat of 0 means the animation loops forever; disposal method 2
        // restores the frame area to background before the next frame.
        enc.setRepeat(0)
        enc.setDispose(2)
        if (!enc.start(gif)) throw Otkaz("kartinka")
        // Clears the lowest ponizhenie bits of a byte: 0 gives 0xFF, 1 gives 0xFE, 3 gives 0xF8,
        // so fewer distinct colours remain.
        val svod = 0xFF and (0xFF shl ponizhenie)
        // Маска, отбрасывающая младшие биты каждого канала.
        val cvet = (svod shl 16) or (svod shl 8) or svod
        val maski = ArrayList<BitSet>(sostav.size)
        // One luminance series per background in FONY, each filled frame by frame.
        val yarkost = List(FONY.size) { ArrayList<FloatArray>(sostav.size) }
        // Chosen once, at the first frame with transparent pixels, and then reused for all frames.
        var cvetProzrachnogo: Int? = null
        // One buffer reused for every frame.
        val budukhev = IntArray(GIF_W * GIF_H)

        // Each selected frame is cleaned, cropped with the shared box, fitted to 656×320, measured
        // for luminance, reduced to on/off transparency and colour-reduced, then added.
        fun dobavit(bmp: Bitmap, sotyh: Int) {
            val px = pikseli(bmp)
            if (fon != null) FonPoForme.ochistit(px, bmp.width, bmp.height, fon, true)
            val kadr = Bitmap.createBitmap(px, bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
            val mal = obrezat(kadr, gidRamka)
            val obod = try {
                vpisat(mal, GIF_W, GIF_H)
            } finally {
                if (mal != kadr) mal.recycle()
                kadr.recycle()
            }
            try {
                FONY.forEachIndexed { i, f -> yarkost[i].add(yarkostKadra(obod, f)) }
                obod.getPixels(budukhev, 0, GIF_W, 0, 0, GIF_W, GIF_H)
            } finally {
                obod.recycle()
            }
            val maska = BitSet(budukhev.size)
            // GIF transparency is all-or-nothing, so alpha below 128 marks a pixel transparent.
            for (i in budukhev.indices) if ((budukhev[i] ushr 24) < 128) maska.set(i)
            // Before any frame has transparency, 0 is used only as a placeholder; with an empty
            // mask it is never written to a pixel.
            val cvProz = cvetProzrachnogo ?: when {
                maska.isEmpty -> 0
                else -> dalniyCvet(budukhev, maska).also {
                    cvetProzrachnogo = it
                    // Один прозрачный цвет на все кадры.
                    enc.setTransparent(it)
                }
            }
            // Opaque pixels keep only the high colour bits and get full alpha.
            for (i in budukhev.indices) budukhev[i] = when {
                maska[i] -> cvProz
                else -> (budukhev[i] and cvet) or (0xFF shl 24)
            }
            // Masks are kept for the decode check in sovpadaet.
            maski += maska
            val gotovyi = Bitmap.createBitmap(budukhev, GIF_W, GIF_H, Bitmap.Config.ARGB_8888)
            try {
                // The encoder delay is in milliseconds, hence hundredths times 10.
                enc.setDelay(sotyh * 10)
                if (!enc.addFrame(gotovyi)) throw Otkaz("kartinka")
            } finally {
                gotovyi.recycle()
            }
        }

        Prohod(bytes, dolya).use { p ->
            var v = 0
            // Decoding is sequential, so all frames up to the last planned index are read in
            // order.
            for (k in 0..sostav.last()[0]) {
                if (!zhiv()) throw CancellationException()
                val bmp = p.dalee()
                try {
                    if (k == sostav[v][0]) {
                        dobavit(bmp, sostav[v][1])
                        v++
                    }
                } finally {
                    bmp.recycle()
                }
            }
        }
        if (!enc.finish()) throw Otkaz("kartinka")
        val pauzy = IntArray(sostav.size) { sostav[it][1] * 10 }
        // Flashing is judged on both backgrounds; exceeding the limit on either discards the
        // encoded result.
        if (yarkost.any { vspyshekVSekundu(it, pauzy) > MAX_VSPYSHEK }) return null
        return gif.toByteArray() to maski
    }

    /** Проверяет, что закодированный GIF декодируется с теми же масками прозрачности. */
    private fun sovpadaet(gif: ByteArray, maski: List<BitSet>, zhiv: () -> Boolean): Boolean {
        // Decodes at full size; the frame count must match, and each pixel's "alpha is 0" must
        // agree with its mask bit, so, for example, an opaque pixel that decodes as transparent
        // rejects the animation.
        val budukhev = IntArray(GIF_W * GIF_H)
        Prohod(gif, 1).use { p ->
            if (p.n != maski.size) return false
            for (maska in maski) {
                if (!zhiv()) throw CancellationException()
                val bmp = p.dalee()
                try {
                    if (bmp.width != GIF_W || bmp.height != GIF_H) return false
                    bmp.getPixels(budukhev, 0, GIF_W, 0, 0, GIF_W, GIF_H)
                } finally {
                    bmp.recycle()
                }
                for (i in budukhev.indices) if ((budukhev[i] ushr 24 == 0) != maska[i]) return false
            }
        }
        return true
    }

    /** Из 27 опорных цветов выбирает самый далёкий от всех непрозрачных цветов кадра (по 5 бит на канал). */
    private fun dalniyCvet(px: IntArray, maska: BitSet): Int {
        // Opaque colours are bucketed with 5 bits per channel: red in bits 10–14, green in 5–9,
        // blue in 0–4.
        val zanyat = BooleanArray(32 * 32 * 32)
        for (i in px.indices) if (!maska[i]) {
            zanyat[((px[i] shr 3) and 31) or (((px[i] shr 11) and 31) shl 5) or (((px[i] shr 19) and 31) shl 10)] = true
        }
        // If no pixel is opaque, every candidate ties at Int.MAX_VALUE and the first, opaque
        // black, is kept; ties always keep the earlier candidate.
        var luchshiy = -0x1000000
        var rasstoyanie = -1
        for (r in intArrayOf(0, 128, 255)) for (g in intArrayOf(0, 128, 255)) for (b in intArrayOf(0, 128, 255)) {
            var blizhe = Int.MAX_VALUE
            for (ved in 0 until 32768) if (zanyat[ved]) {
                // A bucket's centre is its 5-bit value times 8 plus 4.
                val dr = r - (((ved shr 10) and 31) * 8 + 4)
                val dg = g - (((ved shr 5) and 31) * 8 + 4)
                val db = b - ((ved and 31) * 8 + 4)
                if (dr * dr + dg * dg + db * db < blizhe) blizhe = dr * dr + dg * dg + db * db
            }
            // Keeps the candidate whose nearest occupied bucket is farthest away, measured by
            // squared distance.
            if (blizhe > rasstoyanie) {
                rasstoyanie = blizhe
                luchshiy = 0xFF shl 24 or (r shl 16) or (g shl 8) or b
            }
        }
        return luchshiy
    }

    /** Канал sRGB в линейную яркость. */
    private fun lin(c: Int): Float {
        // Standard sRGB decoding: linear below the threshold, power 2.4 above it.
        val f = c / 255f
        return if (f <= 0.03928f) f / 12.92f else ((f + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    }

    /** Яркость уменьшенного до 64×32 кадра, наложенного на фон. */
    private fun yarkostKadra(kadr: Bitmap, fon: IntArray): FloatArray {
        // 64×32 keeps the 2:1 aspect of the animation frame and makes each comparison 2048 values;
        // the scaled bitmap may be the input itself, hence the reference check.
        val m = Bitmap.createScaledBitmap(kadr, 64, 32, true)
        val px = IntArray(64 * 32)
        m.getPixels(px, 0, 64, 0, 0, 64, 32)
        if (m != kadr) m.recycle()
        // Alpha-blends one channel over the background channel; the sums below use the 0.2126,
        // 0.7152 and 0.0722 luminance weights.
        fun smes(a: Float, c: Int, f: Int) = (c * a + f * (1 - a)).roundToInt()
        return FloatArray(px.size) { i ->
            val a = (px[i] ushr 24) / 255f
            lin(smes(a, (px[i] shr 16) and 0xFF, fon[0])) * 0.2126f +
                lin(smes(a, (px[i] shr 8) and 0xFF, fon[1])) * 0.7152f +
                lin(smes(a, px[i] and 0xFF, fon[2])) * 0.0722f
        }
    }

    /**
     * Наибольшее число вспышек за секунду при трёх повторах анимации. Вспышка — смена
     * кадра, при которой заметно меняется яркость не меньше четверти пикселей; подряд
     * идущие смены в одну сторону считаются одной.
     */
    internal fun vspyshekVSekundu(kadry: List<FloatArray>, zaderzhkiMs: IntArray): Int {
        // Plays the frame order three times so changes across the loop seam are counted; no frames
        // give 0.
        val plan = (0 until 3).flatMap { kadry.indices.toList() }
        val vspyshki = ArrayList<Pair<Long, Int>>()
        var vremya = 0L
        for (i in 1 until plan.size) {
            // vremya is the moment the next frame replaces the previous one, in milliseconds.
            vremya += zaderzhkiMs[plan[i - 1]]
            val prosh = kadry[plan[i - 1]]
            val teplo = kadry[plan[i]]
            var temneet = 0
            var svetleet = 0
            for (p in prosh.indices) {
                val (a, t) = teplo[p] to prosh[p]
                // The first counter counts pixels that got brighter by at least POROG from a value
                // below POTOLOK; the second counts pixels that got darker by that much to a value
                // below POTOLOK.
                if (a - t >= POROG && t < POTOLOK) temneet++
                if (t - a >= POROG && a < POTOLOK) svetleet++
            }
            val dolyaT = temneet.toFloat() / prosh.size
            val dolyaS = svetleet.toFloat() / prosh.size
            // The direction is +1 when brightening pixels are at least as many as darkening ones,
            // otherwise -1.
            if (dolyaT >= DOLYA || dolyaS >= DOLYA) vspyshki += vremya to (if (dolyaT >= dolyaS) +1 else -1)
        }
        val vspyshkiChistye = ArrayList<Pair<Long, Int>>()
        for (v in vspyshki) {
            // Consecutive changes in the same direction collapse to the first one.
            if (vspyshkiChistye.isNotEmpty() && vspyshkiChistye.last().second == v.second) continue
            vspyshkiChistye.add(v)
        }
        // Скользящее окно в одну секунду; пара смен яркости — одна вспышка.
        var max = 0
        for (i in vspyshkiChistye.indices) {
            var vo = 0
            // Counts changes within 1000 ms of change i; e.g. alternating changes at 0, 200, 400
            // and 600 ms give 4, that is 2 flashes.
            for (j in i until vspyshkiChistye.size) if (vspyshkiChistye[j].first - vspyshkiChistye[i].first < 1000) vo++
            max = max(max, vo / 2)
        }
        return max
    }

    /**
     * Allocates without pooling: released bitmaps are recycled and arrays are left to the garbage
     * collector.
     */
    private object Postavshchik : GifDecoder.BitmapProvider {
        override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap =
            Bitmap.createBitmap(width, height, config)
        override fun release(bitmap: Bitmap) = bitmap.recycle()
        override fun obtainByteArray(size: Int) = ByteArray(size)
        override fun obtainIntArray(size: Int) = IntArray(size)
        override fun release(bytes: ByteArray) {}
        override fun release(array: IntArray) {}
    }

    /** Последовательный проход по кадрам GIF с уменьшением в dolya раз. */
    private class Prohod(bytes: ByteArray, dolya: Int) : AutoCloseable {
        /**
         * Each Prohod parses the header again and decodes straight from the wrapped array with
         * sample size dolya.
         */
        private val d = StandardGifDecoder(Postavshchik, GifHeaderParser().setData(bytes).parseHeader(), ByteBuffer.wrap(bytes), dolya)
            .apply { setDefaultBitmapConfig(Bitmap.Config.ARGB_8888) }
        val n get() = d.frameCount
        fun zaderzhka(i: Int) = d.getDelay(i)
        /**
         * The first call moves to frame 0; a frame the decoder cannot produce becomes
         * Otkaz("kartinka").
         */
        fun dalee(): Bitmap = d.also { it.advance() }.nextFrame ?: throw Otkaz("kartinka")
        /**
         * Releases the decoder state when a use block ends, including early returns and
         * exceptions.
         */
        override fun close() = d.clear()
    }
}
