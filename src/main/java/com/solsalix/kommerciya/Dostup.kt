package com.solsalix.kommerciya

import android.os.SystemClock

/**
 * Один выпущенный пропуск, вместе с сеансом, которым подписан
 * proof-of-possession.
 */
class Dostup(
    internal val seans: Podpisant,
    internal val propusk: String,
    private val serverVydachi: Long,
    private val srok: Long,
    // Момент выдачи по местным монотонным часам.
    private val mestnoeVydachi: Long = SystemClock.elapsedRealtime(),
) {
    /** Текущее время по часам сервера. */
    fun teper(): Long = serverVydachi + (SystemClock.elapsedRealtime() - mestnoeVydachi) / 1000

    /** Секунд до истечения пропуска. */
    fun ostalos(): Long = (serverVydachi + srok) - teper()

    /** Пропуск годен, если до истечения остаётся больше `zapas` секунд. */
    fun goden(zapas: Long = ZAPAS): Boolean = ostalos() > zapas

    companion object {
        /**
         * The check is strict, so a pass with exactly 60 s left is not valid. Issued at server
         * time 1000 with srok 300, after 240.9 s teper() is 1240, ostalos() is 60 and goden() is
         * false.
         */
        const val ZAPAS = 60L
    }
}
