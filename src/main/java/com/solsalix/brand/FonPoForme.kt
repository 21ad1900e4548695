/*
 * Removes a flat background colour from a packed ARGB image stored row by row in an IntArray of
 * w*h pixels. fonKraya estimates that colour from the border and returns null when the border is
 * not opaque or not uniform enough. Its three-value result is the fon that ochistit expects.
 * ochistit flood-fills background-like pixels from the edges, clears or un-blends them, and
 * rewrites px in place. ramka then boxes whatever is left with non-zero alpha, and Ramka.vmeste
 * merges two such boxes.
 */
package com.solsalix.brand

import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt

object FonPoForme {

    private const val ALFA_KRAYA = 250

    private const val DOLYA_KRAYA = 0.75

    private const val DOPUSK = 0.15

    private const val NIZHNIY = 0.05

    // Squared RGB distances summed over three channels
    private const val POROG_NIZ = 3 * (NIZHNIY * 255) * (NIZHNIY * 255)

    /**
     * Example: POROG_NIZ is 3 × 12.75² ≈ 487.7 and POROG is 3 × 38.25² ≈ 4389.2, so a grey off by
     * 38 in every channel (3 × 1444 = 4332) still counts as background.
     */
    private const val POROG = 3 * (DOPUSK * 255) * (DOPUSK * 255)

    private fun kanal(p: Int, ch: Int): Int =
        (p ushr (16 - ch * 8)) and 0xFF

    // Visits every pixel index on the image border once
    private inline fun perimetr(w: Int, h: Int, f: (Int) -> Unit) {
        // Rows come first and the columns skip their corners, so 100 x 100 yields 100 + 100 + 98 +
        // 98 = 396 indices. The h > 1 and w > 1 checks keep one-pixel-wide or one-pixel-tall
        // images from repeating indices.
        for (x in 0 until w) {
            f(x)
            if (h > 1) f((h - 1) * w + x)
        }
        for (y in 1 until h - 1) {
            f(y * w)
            if (w > 1) f(y * w + w - 1)
        }
    }

    private fun rasst2(p: Int, fon: IntArray): Int {
        var s = 0
        for (ch in 0 until 3) {
            val d = kanal(p, ch) - fon[ch]
            s += d * d
        }
        return s
    }

    /**
     * Returns [r, g, b] or null. It gives null for an empty image, for any border pixel with alpha
     * below 250, or when under 75 % of the border lies within POROG of the median (at least 297 of
     * 396).
     */
    fun fonKraya(px: IntArray, w: Int, h: Int): IntArray? {
        val gisto = Array(3) { IntArray(256) }
        var vsego = 0
        var gdeTam = false
        perimetr(w, h) { k ->
            val p = px[k]
            if ((p ushr 24) < ALFA_KRAYA) gdeTam = true
            for (ch in 0 until 3) {
                gisto[ch][kanal(p, ch)]++
            }
            vsego++
        }
        if (gdeTam || vsego == 0) return null

        // Per-channel median of the border pixels
        val fon = IntArray(3) { ch ->
            var ukazatel = 0
            var nakoplenie = 0
            // This stops at the first bucket where the running count reaches half, which is the
            // lower median. Red values 10, 10, 200, 200 stop at 10, since 2 × 2 ≥ 4.
            while (ukazatel < 255) {
                nakoplenie += gisto[ch][ukazatel]
                if (nakoplenie * 2 >= vsego) break
                ukazatel++
            }
            ukazatel
        }

        var blizko = 0
        perimetr(w, h) { k ->
            if (rasst2(px[k], fon) <= POROG) blizko++
        }
        if (blizko < vsego * DOLYA_KRAYA) return null
        return fon
    }

    fun ochistit(px: IntArray, w: Int, h: Int, fon: IntArray, dvoich: Boolean) {
        val kol = px.size
        val maska = ByteArray(kol) { k ->
            val r = rasst2(px[k], fon).toDouble()
            when {
                r <= POROG_NIZ -> 2
                r <= POROG -> 1
                else -> 0
            }
        }
        // Scanline flood fill of background-like pixels reachable from the border
        val posetil = BooleanArray(kol)
        val ochered = ArrayDeque<Int>()
        perimetr(w, h) { k -> if (maska[k].toInt() != 0) ochered.addLast(k) }
        while (ochered.isNotEmpty()) {
            // removeLast makes the deque a stack. Each seed grows left and right over unvisited
            // masked pixels of its row and marks the run. The rows above and below are then
            // scanned over the same span, and the first pixel of each unvisited masked run is
            // pushed.
            val seed = ochered.removeLast()
            if (posetil[seed]) continue
            val y = seed / w
            val x0 = y * w
            val x1 = x0 + w - 1
            var l = seed
            while (l > x0 && maska[l - 1].toInt() != 0 && !posetil[l - 1]) l--
            var r = seed
            while (r < x1 && maska[r + 1].toInt() != 0 && !posetil[r + 1]) r++
            for (k in l..r) posetil[k] = true
            for (sdvig in intArrayOf(-w, w)) {
                if (sdvig < 0 && y == 0) continue
                if (sdvig > 0 && y == h - 1) continue
                var zahvat = false
                for (k in l + sdvig..r + sdvig) {
                    val v = maska[k].toInt() != 0 && !posetil[k]
                    if (v && !zahvat) ochered.addLast(k)
                    zahvat = v
                }
            }
        }

        val rez = px.copyOf()
        for (k in px.indices) {
            val p = px[k]
            // Filled pixels and their four direct neighbours are processed, so a one-pixel fringe
            // outside the fill is also un-blended. The xk checks stop left and right tests
            // wrapping into another row.
            val xk = k % w
            val iznutri = posetil[k] || (xk > 0 && posetil[k - 1]) || (xk < w - 1 && posetil[k + 1]) ||
                (k >= w && posetil[k - w]) || (k + w < kol && posetil[k + w])
            if (!iznutri) continue
            // Minimal alpha needed to explain the pixel as a blend over the background
            var bet = 0.0
            // The pixel is taken as c = f + a(n − f) with n in 0..255, and the smallest a is |c −
            // f| over the room toward 0 or 255. Example: fon 255 and c 127 give 128 / 255 ≈ 0.502.
            for (ch in 0 until 3) {
                val c = kanal(p, ch)
                val f = fon[ch]
                val ot = if (c > f) (255 - f) else f
                val d = if (ot == 0) 0.0 else (abs(c - f).toDouble() / ot)
                if (d > bet) bet = d
            }
            if (posetil[k] && maska[k].toInt() == 2) bet = 0.0
            when {
                bet >= 1.0 -> Unit
                bet == 0.0 || (dvoich && bet < 0.5) -> rez[k] = 0
                else -> {
                    // Continuing the example, an opaque pixel gets alpha ≈ 128 and colour 255 +
                    // (127 − 255) / 0.502 ≈ 0. With dvoich, bet ≥ 0.5 keeps alpha 255, and
                    // anything lower is cleared.
                    val alfa = if (dvoich) 255 else (bet * (p ushr 24)).roundToInt()
                    var cvet = alfa shl 24
                    for (ch in 0 until 3) {
                        val n = fon[ch] + (kanal(p, ch) - fon[ch]) / bet
                        cvet = cvet or (round(n).toInt().coerceIn(0, 255) shl (16 - ch * 8))
                    }
                    rez[k] = cvet
                }
            }
        }
        rez.copyInto(px)
    }

    /**
     * Right and bottom are exclusive fractions. Example: 200 x 100 with opaque x 50..149 and y
     * 10..89 gives (0.25, 0.1, 0.75, 0.9). Because pixels are scanned in row order, the last hit
     * holds the largest y.
     */
    fun ramka(px: IntArray, w: Int, h: Int): Ramka? {
        var l = w; var t = h; var r = -1; var b = -1
        for (k in px.indices) {
            if (px[k] ushr 24 != 0) {
                val x = k % w; val y = k / w
                if (x < l) l = x
                if (x > r) r = x
                if (y < t) t = y
                b = y
            }
        }
        if (r < 0) return null
        return Ramka(l / w.toDouble(), t / h.toDouble(), (r + 1) / w.toDouble(), (b + 1) / h.toDouble())
    }

    data class Ramka(val l: Double, val t: Double, val r: Double, val b: Double) {
        fun vmeste(q: Ramka) = Ramka(min(l, q.l), min(t, q.t), max(r, q.r), max(b, q.b))
    }
}
