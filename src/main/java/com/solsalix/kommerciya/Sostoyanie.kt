package com.solsalix.kommerciya

/** A generation number and its creation time. */
data class Sostoyanie(val pokolenie: Int, val sozdan: Long)
