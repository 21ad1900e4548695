package com.solsalix.ui.screens

/** What the safe did to a file's metadata before it left; [key] is its i18n label. */
enum class Pometka(val key: String) {
    AS_IS("safe.mark_as_is"),
    CLEAN("safe.mark_clean"),
    RISKY("safe.mark_risky"),
}
