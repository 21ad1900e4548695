/*
 * Pairs a Pometka with a suspending function that writes to a given OutputStream.
 */
package com.solsalix.safe

import com.solsalix.ui.screens.Pometka
import java.io.OutputStream

internal class SafeExit(
    val mark: Pometka,
    val write: suspend (OutputStream) -> Unit,
)
