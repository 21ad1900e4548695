package com.solsalix.ui.screens

import android.net.Uri

/**
 * A file chosen for a message: the private copy at [uri], its stored [name], its [size] in bytes
 * and the [displayName] shown to the user. A copy from the safe is named
 * `safe-[vo-]<mark>-…` (imyaKopiiSeyfa), which carries its mark and view-only flag.
 */
data class PickedFile(
    val uri: Uri,
    val name: String,
    val size: Long,
    val displayName: String,
) {
    val pometka: Pometka get() = pometkaImeni(name)

    val viewOnly: Boolean get() = name.startsWith("safe-vo-")

    /** The file still carries its metadata: not cleaned by the safe. */
    val skrepkaBezOchistki: Boolean get() = pometka != Pometka.CLEAN
}
