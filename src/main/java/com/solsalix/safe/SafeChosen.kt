package com.solsalix.safe

import com.solsalix.ui.screens.Pometka
import java.io.OutputStream

/** A chosen file and the function that writes its contents. */
class SafeChosen(
    val name: String,
    val mark: Pometka,
    val viewOnly: Boolean,
    val write: suspend (OutputStream) -> Unit,
)
