/*
 * Keeps a custom brand logo and task icon on disk under filesDir/brand and publishes the current
 * brand, a pending candidate and a timed edit window as StateFlows. A code sent to the relay
 * through checkCode opens that window, and the window's end is also written to disk so a restart
 * can restore it. putCandidate validates a PNG or GIF logo and a PNG icon, then holds them in
 * kandidat until save writes them under fresh versioned names and points brand.json at them. A
 * purchase deadline, kept both in brand.json and in a separate file in filesDir, allows a new code
 * only once a week after a save.
 */
package com.solsalix

import android.content.Context
import android.os.SystemClock
import com.solsalix.kommerciya.Yakor
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Starts loading from disk in the background as soon as it is built, so brand and okno may briefly
 * show their initial values.
 */
class BrandStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Both paths are lazy, so the background init coroutine is the first to resolve them.
     */
    private val files: File by lazy { context.filesDir }
    private val dir: File by lazy { File(files, DIR) }

    private val mutableBrand = MutableStateFlow(Brand(null, null, false))
    val brand: StateFlow<Brand> = mutableBrand.asStateFlow()

    private val mutableKandidat = MutableStateFlow<Kandidat?>(null)
    val kandidat: StateFlow<Kandidat?> = mutableKandidat.asStateFlow()

    private val mutableOkno = MutableStateFlow(0L)
    val okno: StateFlow<Long> = mutableOkno.asStateFlow()
    /**
     * Window end in elapsedRealtime milliseconds, so changing the wall clock does not move a
     * window that is already open; 0 means no window has been opened or restored.
     */
    @Volatile private var deadlineMs = 0L
    /**
     * Names of the logo and icon files that the shown brand uses; save deletes these only after
     * brand.json points at the new pair.
     */
    @Volatile private var fayly: Pair<String, String>? = null
    private val zamok = Mutex()

    val kod = MutableStateFlow("")

    /**
     * Called after a successful code check with the normalized code, an activation number and the
     * server's rasshirenie value.
     */
    @Volatile var priPokupke: ((String, String, Long) -> Unit)? = null

    init {
        // Restores the window before reading the brand, then keeps whichever purchase deadline is
        // later, taking it from brand.json or from the separate deadline file.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            vosstanovitOkno()
            perenestiAktivaciyu()
            val (zagruzhen, oboloch) = load()
            val okonPokupki = try {
                // If copying the deadline into the separate file fails, the deadline is only read,
                // using the same max of both sources.
                preservePurchaseDeadline(files)
            } catch (_: Throwable) {
                purchaseDeadline(files)
            }
            // Only replaces the initial placeholder, never a brand saved in the meantime.
            if (mutableBrand.compareAndSet(Brand(null, null, false), zagruzhen.copy(pokupkaPosleMs = okonPokupki))) {
                fayly = oboloch
            }
        }
    }

    /**
     * A bad JSON file, a bad file name, an unreadable logo or a failed check all give an empty
     * brand; an unreadable or invalid icon only leaves icon null.
     */
    private fun load(): Pair<Brand, Pair<String, String>?> = try {
        val mark = JSONObject(File(dir, MARK).readText())
        val imena = imena(mark) ?: error("imena")
        val image = File(dir, imena.first).readBytes()
        val ramka = check(image).getOrThrow()
        // A logo whose detected format differs from the format stored in brand.json is discarded,
        // along with its icon.
        if (ramka != mark.optString("format")) {
            Brand(null, null) to null
        } else {
            val icon = try {
                File(dir, imena.second).readBytes().takeIf { checkIcon(it).isSuccess }
            } catch (_: Exception) {
                null
            }
            Brand(ramka, image, icon = icon) to imena
        }
    } catch (_: Exception) {
        Brand(null, null) to null
    }

    /**
     * Seconds until a new code may be used, rounded up and capped at one week; for example a
     * deadline 1 ms ahead gives 1 and one 90 000 ms ahead gives 90.
     */
    fun pokupkaLogotipaCherez(): Long {
        val tekushchiy = mutableBrand.value
        val okon = if (tekushchiy.loaded) tekushchiy.pokupkaPosleMs
                   else purchaseDeadline(files)
        val ostalos = (okon - System.currentTimeMillis()).coerceIn(0L, POVTOR_MS)
        return (ostalos + 999) / 1000
    }
    fun mozhnoKupit(): Boolean = pokupkaLogotipaCherez() == 0L

    fun secondsLeft(): Long {
        // Rounds up, so 1001 ms left reports 2 seconds and anything at or below zero reports 0.
        val left = deadlineMs - SystemClock.elapsedRealtime()
        return if (left > 0) (left + 999) / 1000 else 0L
    }

    fun openWindow(seconds: Long) {
        // Replaces any earlier deadline, even a later one.
        deadlineMs = SystemClock.elapsedRealtime() + seconds * 1000
        mutableOkno.value = deadlineMs
    }

    /**
     * Converts the stored wall-clock end into elapsedRealtime, capped at three hours ahead; a
     * stored end ten hours away restores only a three-hour window.
     */
    private fun vosstanovitOkno() {
        val do_ = try {
            File(dir, OKNO_DO).readText().trim().toLong()
        } catch (_: Exception) {
            return
        }
        val ostalos = (do_ - System.currentTimeMillis()).coerceAtMost(OKNO_MAX_MS)
        // Does nothing if a window was opened in the meantime, so a fresh checkCode result is not
        // overwritten.
        if (ostalos > 0 && deadlineMs == 0L) {
            deadlineMs = SystemClock.elapsedRealtime() + ostalos
            mutableOkno.compareAndSet(0L, deadlineMs)
        }
    }

    /**
     * Clears the old candidate first, so a rejected logo or icon leaves no candidate; on success
     * it returns the logo's format, "png" or "gif".
     */
    suspend fun putCandidate(logo: ByteArray, icon: ByteArray): Result<String> {
        mutableKandidat.value = null
        return withContext(Dispatchers.IO) {
            check(logo).mapCatching { format ->
                checkIcon(icon).getOrThrow()
                format
            }
        }.onSuccess { mutableKandidat.value = Kandidat(logo, it, icon) }
    }

    fun sbrositKandidata() {
        mutableKandidat.value = null
    }

    /**
     * The mutex keeps saves one at a time, so two saves cannot swap fayly or delete each other's
     * files. It fails with "istek" once the window has closed, "net_fayla" with no candidate and
     * "zapis" on any write error.
     */
    suspend fun save(): Result<Unit> = zamok.withLock { withContext(Dispatchers.IO) {
        if (secondsLeft() == 0L) {
            return@withContext Result.failure(Reason("istek"))
        }
        val kandidat = mutableKandidat.value
            ?: return@withContext Result.failure(Reason("net_fayla"))
        try {
            dir.mkdirs()
            // A new random suffix each save means the new files never overwrite the ones
            // brand.json still names.
            val versiya = UUID.randomUUID().toString().replace("-", "")
            val imena = "$IMAGE-$versiya" to "$ICON-$versiya"
            write(File(dir, imena.first), kandidat.logo)
            write(File(dir, imena.second), kandidat.icon)

            val teper = System.currentTimeMillis()
            val tekushchiyOkon = mutableBrand.value.pokupkaPosleMs
            // A deadline still in the future is kept, so saving several times inside one window
            // does not push it back; otherwise it becomes one week from now.
            val okon = if (tekushchiyOkon > teper) tekushchiyOkon else teper + POVTOR_MS
            val mark = JSONObject()
                .put("format", kandidat.format)
                .put("kartinka", imena.first)
                .put("znachok", imena.second)
                .put("pokupka_posle_ms", okon)
            val staryyOkon = purchaseDeadline(files)
            val okonFile = File(files, PURCHASE_DEADLINE)
            // The deadline file is written before brand.json, and is rewritten only when the value
            // changes.
            if (okon != staryyOkon) writeDeadline(okonFile, okon)
            try {
                write(File(dir, MARK), mark.toString().toByteArray())
            } catch (e: Exception) {
                // Roll the deadline file back so it matches the unchanged brand.json.
                if (okon != staryyOkon) {
                    try {
                        writeDeadline(okonFile, staryyOkon)
                    } catch (_: Throwable) {
                    }
                }
                throw e
            }
            // Old files are removed only after the new brand.json has been written, so a failed
            // save leaves the previous brand whole.
            val staroe = fayly
            fayly = imena
            staroe?.let {
                File(dir, it.first).delete()
                File(dir, it.second).delete()
            }
            // Clears only the candidate that was saved; one set by putCandidate while the save ran
            // is kept.
            mutableKandidat.compareAndSet(kandidat, null)
            mutableBrand.value = Brand(
                kandidat.format,
                kandidat.logo,
                icon = kandidat.icon,
                pokupkaPosleMs = okon,
            )
            Result.success(Unit)
        } catch (_: Exception) {
            Result.failure(Reason("zapis"))
        }
    } }

    fun checkCode(code: String): Result<Long> = checkCode(code, popytka = true)

    /**
     * popytka controls only whether a signed header is attempted; the retry passes false, so auth
     * is null, mozhnoNepodpisannyy is false and no further retry can follow.
     */
    private fun checkCode(code: String, popytka: Boolean): Result<Long> {
        // Refuses before any network call while the weekly purchase deadline has not passed.
        if (!mozhnoKupit()) return Result.failure(Reason("povtor_pozzhe"))
        val otdeln = otdelnyyParol(code)
        val baza = ((appContext as? SolsalixApplication)?.relayUrl ?: SOLSALIX_DEFAULT_RELAY_URL).trimEnd('/')
        val url = "$baza/v1/ekzemplyar/logotip"
        val auth = if (popytka) {
            runCatching { (appContext as SolsalixApplication).propusk.zagolovki("POST", url) }.getOrNull()
        } else null
        // A regular code sent with a signed request may be retried once unsigned.
        val mozhnoNepodpisannyy = !otdeln && auth != null
        // A code that otdelnyyParol accepts is never sent unsigned, so a missing signature ends
        // the check here.
        if (otdeln && auth == null) return Result.failure(Reason("set"))
        // Unsigned requests go to a different endpoint from signed ones.
        val adres = if (auth == null) "$baza/v1/brand/code" else url
        val svyaz = try {
            (URL(adres).openConnection() as HttpURLConnection).apply {
                auth?.let {
                    setRequestProperty("Authorization", it.avtorizaciya)
                    setRequestProperty("DPoP", it.dokazatelstvo)
                }
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                useCaches = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        } catch (_: Exception) {
            return Result.failure(Reason("set"))
        }
        try {
            // Reads the local activation number before sending; without it the check fails with
            // "zapis" and nothing is sent.
            val aktivaciya = when (val lokalnyy = Yakor.poluchit(files)) {
                is Yakor.Rozhdenie.Est -> lokalnyy.nomer
                else -> return Result.failure(Reason("zapis"))
            }
            val telo = JSONObject().put("code", normalize(code)).apply {
                // Only regular codes carry the activation number in the body.
                if (!otdeln) put("aktivaciya", aktivaciya)
            }
            svyaz.outputStream.use { it.write(telo.toString().toByteArray()) }
            when (svyaz.responseCode) {
                200 -> {}
                401 -> {
                    if (mozhnoNepodpisannyy) {
                        return checkCode(code, popytka = false)
                    }
                    return Result.failure(Reason("set"))
                }
                403 -> {
                    val prichina = try {
                        svyaz.errorStream.bufferedReader(Charsets.UTF_8).use {
                            JSONObject(it.readText()).optString("prichina")
                        }
                    } catch (_: Exception) {
                        ""
                    }
                    // Only a "neveren" reason may lead to the unsigned retry; other 403 reasons
                    // are final.
                    if (mozhnoNepodpisannyy && prichina == "neveren") {
                        return checkCode(code, popytka = false)
                    }
                    val kod = when {
                        // A used-up code that otdelnyyParol accepts is reported as
                        // "parol_ispolzovan"; "istek" and a used-up regular code pass through, and
                        // any other reason becomes "neveren".
                        prichina == "izraskhodovan" && otdeln -> "parol_ispolzovan"
                        prichina == "istek" || prichina == "izraskhodovan" -> prichina
                        else -> "neveren"
                    }
                    return Result.failure(Reason(kod))
                }
                404 -> {
                    if (mozhnoNepodpisannyy) {
                        return checkCode(code, popytka = false)
                    }
                    return Result.failure(Reason("set"))
                }
                429 -> return Result.failure(Reason("mnogo"))
                else -> return Result.failure(Reason("set"))
            }
            val otvet = JSONObject(
                svyaz.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() },
            )
            val ostalos = otvet.getLong("ostalos_sekund")
            // Opens the in-memory window first, then saves its wall-clock end so vosstanovitOkno
            // can restore it after a restart.
            openWindow(ostalos)
            zapomnitOkno(System.currentTimeMillis() + ostalos * 1000)
            val serverAktivaciya = otvet.optString("aktivaciya")
            val eshcho = otvet.optLong("rasshirenie", 0)
            // An empty activation from the server falls back to the local number that was sent.
            priPokupke?.invoke(normalize(code), serverAktivaciya.ifEmpty { aktivaciya }, eshcho)
            return Result.success(ostalos)
        } catch (_: Exception) {
            return Result.failure(Reason("set"))
        } finally {
            svyaz.disconnect()
        }
    }

    private fun aktivaciya(): String? = Yakor.nomer(files)

    private fun perenestiAktivaciyu() = Yakor.perenesti(files)

    /**
     * Failures are ignored, so the window still works now but is not restored after a restart.
     */
    private fun zapomnitOkno(doMs: Long) {
        try {
            dir.mkdirs()
            write(File(dir, OKNO_DO), doMs.toString().toByteArray())
        } catch (_: Exception) {
        }
    }

    /**
     * Exception that only carries a short code, used as the failure inside every Result this class
     * returns.
     */
    class Reason(val code: String) : Exception(code)

    /** A fitted logo (its [format], "png" or "gif") and task icon waiting to be saved. */
    class Kandidat(val logo: ByteArray, val format: String, val icon: ByteArray)

    companion object {
        private const val DIR = "brand"
        private const val MARK = "brand.json"
        private const val IMAGE = "logo"
        private const val ICON = "icon"

        /**
         * File name of the separate deadline copy, kept directly in filesDir beside the brand
         * folder.
         */
        const val PURCHASE_DEADLINE = "brand-pokupka-posle"

        const val ANIMATION_MAX_LOOPS = 3
        const val ANIMATION_MAX_MS = 5_000L

        private const val OKNO_DO = "okno_do"
        private const val OKNO_MAX_MS = 3 * 3600 * 1000L

        /**
         * One week: the wait after a save before a new code is accepted.
         */
        private const val POVTOR_MS = 7 * 24 * 3600 * 1000L
        private const val TIMEOUT_MS = 15_000

        /**
         * Case and surrounding spaces are ignored, so "  L-x " counts.
         */
        fun otdelnyyParol(code: String): Boolean = normalize(code).startsWith("l-")

        /**
         * A missing or unreadable file gives 0; a valid JSON file without the key falls back to
         * its modification time plus a week.
         */
        private fun readDeadline(file: File): Long {
            val posled = file.lastModified()
            // Without a stored value the deadline is a week after the file was last written.
            val zapasnoy = if (posled > 0) posled + POVTOR_MS else 0L
            return try {
                JSONObject(file.readText()).optLong("pokupka_posle_ms", zapasnoy)
            } catch (_: Exception) {
                0L
            }
        }

        private fun writeDeadline(file: File, deadline: Long) {
            write(file, JSONObject().put("pokupka_posle_ms", deadline).toString().toByteArray())
        }

        /**
         * Taking the later of the two values means either copy alone is enough to keep the
         * deadline.
         */
        private fun purchaseDeadline(files: File): Long {
            val sidecar = File(files, PURCHASE_DEADLINE)
            val brand = File(File(files, DIR), MARK)
            return maxOf(readDeadline(sidecar), readDeadline(brand))
        }

        /**
         * Copies brand.json's deadline into the separate file when it is the later one, so both
         * agree from then on.
         */
        internal fun preservePurchaseDeadline(files: File): Long {
            val sidecar = File(files, PURCHASE_DEADLINE)
            val fromSidecar = readDeadline(sidecar)
            val fromBrand = readDeadline(File(File(files, DIR), MARK))
            if (fromBrand > fromSidecar) writeDeadline(sidecar, fromBrand)
            return maxOf(fromSidecar, fromBrand)
        }

        /**
         * Missing or empty keys fall back to the plain "logo" and "icon" names.
         */
        private fun imena(mark: JSONObject): Pair<String, String>? {
            val image = mark.optString("kartinka").ifEmpty { IMAGE }
            val icon = mark.optString("znachok").ifEmpty { ICON }
            return if (validName(image) && validName(icon)) image to icon else null
        }

        /**
         * Only letters, digits and '-' are allowed, so a name read from brand.json cannot contain
         * a path separator.
         */
        private fun validName(name: String): Boolean =
            name.length <= 64 && name.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' }

        fun normalize(code: String): String = code.trim().lowercase(Locale.ROOT)
        private fun write(f: File, bytes: ByteArray) = Yakor.zapisatNadyozhno(f, bytes)

        private fun Byte.asUInt(): Int = toInt() and 0xff

        /**
         * Reads four bytes at i as a big-endian int; the caller must make sure i + 3 is inside the
         * array.
         */
        private fun ByteArray.be(i: Int): Int =
            (this[i].asUInt() shl 24) or
                (this[i + 1].asUInt() shl 16) or
                (this[i + 2].asUInt() shl 8) or
                this[i + 3].asUInt()

        private fun fail(code: String): Result<Nothing> = Result.failure(Reason(code))

        /**
         * Rejects with "povrezhden" when the data is damaged and "znachok" when it is the wrong
         * kind of icon: bad signature, over 1 MiB, not 256 by 256, animated or without
         * transparency.
         */
        fun checkIcon(b: ByteArray): Result<Unit> {
            if (b.isEmpty()) return fail("povrezhden")
            val podpis = byteArrayOf(
                0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
            )
            if (b.size < 8 || !b.copyOfRange(0, 8).contentEquals(podpis) || b.size > ICON_MAX_BYTES) {
                return fail("znachok")
            }
            // Needing 26 bytes makes the colour-type byte at offset 25 readable.
            if (b.size < 26 || String(b, 12, 4, Charsets.US_ASCII) != "IHDR") {
                return fail("povrezhden")
            }
            if (b.be(16) != ICON_SIDE || b.be(20) != ICON_SIDE) return fail("znachok")
            // Colour types 4 and 6 carry alpha; otherwise a tRNS chunk is required.
            var prozrachnost = b[25].asUInt() == 4 || b[25].asUInt() == 6
            // Chunks are walked as 4 length bytes, 4 type bytes, data and a 4-byte checksum, so
            // each step is 12 + length. A Long is used because lengths up to 2^32 − 1 would
            // overflow an Int.
            var i = 8L
            while (i + 8 <= b.size) {
                val dlina = b.be(i.toInt()).toLong() and 0xffff_ffffL
                val tip = String(b, i.toInt() + 4, 4, Charsets.US_ASCII)
                // Only chunks before the first IDAT or IEND are seen, so a tRNS chunk after image
                // data does not count.
                when (tip) {
                    "IDAT", "IEND" -> return if (prozrachnost) Result.success(Unit) else fail("znachok")
                    "acTL" -> return fail("znachok")
                    "tRNS" -> prozrachnost = true
                }
                i += 12 + dlina
            }
            return fail("povrezhden")
        }

        /**
         * Returns "png" or "gif"; size limits are checked after the format is known, so PNG may be
         * up to 5 MiB and GIF up to 2 MiB.
         */
        fun check(b: ByteArray): Result<String> {
            if (b.isEmpty()) return fail("povrezhden")
            val podpis = byteArrayOf(
                0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
            )
            if (b.size >= 8 && b.copyOfRange(0, 8).contentEquals(podpis)) {
                if (b.size > PNG_MAX_BYTES) return fail("ves")
                if (b.size < 24 || String(b, 12, 4, Charsets.US_ASCII) != "IHDR") {
                    return fail("povrezhden")
                }
                // PNG must be exactly 984 by 480, stored big-endian at offsets 16 and 20.
                if (b.be(16) != PNG_W || b.be(20) != PNG_H) return fail("storony")
                var i = 8L
                while (i + 8 <= b.size) {
                    val dlina = b.be(i.toInt()).toLong() and 0xffff_ffffL
                    // An acTL chunk before image data rejects the file with "format".
                    when (String(b, i.toInt() + 4, 4, Charsets.US_ASCII)) {
                        "acTL" -> return fail("format")
                        "IDAT", "IEND" -> return Result.success("png")
                    }
                    i += 12 + dlina
                }
                return fail("povrezhden")
            }
            val sig6 = if (b.size >= 6) String(b, 0, 6, Charsets.US_ASCII) else ""
            if (sig6 != "GIF87a" && sig6 != "GIF89a") return fail("format")
            if (b.size > GIF_MAX_BYTES) return fail("ves")
            if (b.size < 13) return fail("povrezhden")
            // GIF width and height are little-endian 16-bit values at offsets 6 and 8 and must be
            // exactly 656 by 320.
            if ((b[6].asUInt() or (b[7].asUInt() shl 8)) != GIF_W ||
                (b[8].asUInt() or (b[9].asUInt() shl 8)) != GIF_H
            ) return fail("storony")
            val kadri = gifFrames(b) ?: return fail("povrezhden")
            if (kadri.isEmpty()) return fail("povrezhden")
            if (kadri.size > GIF_MAX_FRAMES) return fail("kadry")
            return Result.success("gif")
        }

        /**
         * Skips length-prefixed sub-blocks until a zero length and returns the index just past it,
         * or null if the data ends first.
         */
        private fun skipSub(b: ByteArray, start: Int): Int? {
            var p = start
            while (true) {
                if (p >= b.size) return null
                val n = b[p++].asUInt()
                if (n == 0) return p
                p += n
            }
        }

        // Returns the delay of each frame in ms, or null if the GIF is malformed.
        fun gifFrames(b: ByteArray): List<Int>? {
            // Skips the 13-byte header and, when the flag bit is set, a colour table of 3 ×
            // 2^(n+1) bytes; low bits 7 give 768 bytes, so p starts at 781.
            var p = 13 + if (b[10].asUInt() and 0x80 != 0) 3 * (1 shl ((b[10].asUInt() and 7) + 1)) else 0
            val kadri = mutableListOf<Int>()
            // Delay in milliseconds for the next frame; it resets to 100 after each frame, so a
            // delay applies only to the frame that follows it.
            var zaderzhka = 100
            while (true) {
                if (p >= b.size) return null
                when (b[p].asUInt()) {
                    0x3B ->
                        return kadri
                    0x21 -> {
                        if (p + 5 < b.size && b[p + 1].asUInt() == 0xF9) {
                            val z = b[p + 4].asUInt() or (b[p + 5].asUInt() shl 8)
                            // Delays are stored in hundredths of a second, so 5 becomes 50 ms,
                            // while 0 or 1 is treated as 100 ms.
                            zaderzhka = if (z <= 1) 100 else z * 10
                        }
                        p = skipSub(b, p + 2) ?: return null
                    }
                    0x2C -> {
                        // Needs the whole 10-byte descriptor; a local colour table is skipped like
                        // the global one, and the byte after it is passed over before the
                        // sub-blocks.
                        if (p + 9 >= b.size) return null
                        val upak = b[p + 9].asUInt()
                        p += 10
                        if (upak and 0x80 != 0) p += 3 * (1 shl ((upak and 7) + 1))
                        p = skipSub(b, p + 1) ?: return null
                        kadri += zaderzhka
                        zaderzhka = 100
                        // Stops once the count exceeds the limit, so check can report "kadry"
                        // without walking the rest.
                        if (kadri.size > GIF_MAX_FRAMES) return kadri
                    }
                    else ->
                        return null
                }
            }
        }

        /**
         * Plays at most three loops and never longer than 5 s; 10 frames of 100 ms give 3000 ms,
         * 20 give 5000 ms. Zero or unreadable timing also gives 5000 ms.
         */
        fun animationStopMs(b: ByteArray): Long {
            val kadri = gifFrames(b)
            val dlina = kadri?.sum()?.toLong() ?: 0L
            if (dlina <= 0) return ANIMATION_MAX_MS
            return minOf(ANIMATION_MAX_MS, dlina * ANIMATION_MAX_LOOPS)
        }

        const val ICON_SIDE = 256

        const val PNG_W = 984
        const val PNG_H = 480
        const val GIF_W = 656
        const val GIF_H = 320
        const val ICON_MAX_BYTES = 1024 * 1024
        const val PNG_MAX_BYTES = 5 * 1024 * 1024
        const val GIF_MAX_BYTES = 2 * 1024 * 1024
        const val GIF_MAX_FRAMES = 60
    }
}
