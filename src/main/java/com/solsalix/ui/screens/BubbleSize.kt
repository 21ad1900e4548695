package com.solsalix.ui.screens

import android.content.Context
import kotlin.text.Regex

/**
 * Bubble size per key, stored in SharedPreferences and clamped to [MIN]..[MAX].
 * Keys that don't match the expected format are ignored.
 */
object BubbleSize {
    private val valid = Regex("compose-v1-[0-9a-f]{64}")
    const val MIN = 12
    const val MAX = 28

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("bubble_size", Context.MODE_PRIVATE)

    fun load(context: Context, key: String): Int {
        // A malformed key reads as MIN; storage is not touched.
        if (!valid.matches(key)) return MIN
        return prefs(context).getInt(key, MIN).coerceIn(MIN, MAX)
    }

    fun save(context: Context, key: String, size: Int) {
        if (valid.matches(key)) {
            // Out-of-range sizes are clamped before storing, e.g. 40 is saved as 28.
            prefs(context).edit().putInt(key, size.coerceIn(MIN, MAX)).apply()
        }
    }

    /** One step larger, clamped to [MAX] and saved for [key]; at 28 it stays 28. */
    fun increase(context: Context, key: String, size: Int): Int =
        (size + 1).coerceAtMost(MAX).also { save(context, key, it) }

    /** One step smaller, never below [MIN], saved for [key]. */
    fun decrease(context: Context, key: String, size: Int): Int =
        (size - 1).coerceAtLeast(MIN).also { save(context, key, it) }

    /** How many sp the text of a bubble of [size] gains over the default: 0 at [MIN]. */
    fun fontBoost(size: Int): Int = size.coerceIn(MIN, MAX) - MIN

    /** Removes stored sizes whose keys are not in [keys]. */
    fun reconcile(context: Context, keys: Set<String>) {
        val p = prefs(context)
        // Every stored key absent from keys is removed, whatever its format.
        val stale = p.all.keys - keys
        if (stale.isNotEmpty()) p.edit().apply { stale.forEach { remove(it) } }.apply()
    }
}
