/*
 * Fixed sp text sizes, which scale with the user's font setting.
 */
package com.solsalix.ui.theme

import androidx.compose.ui.unit.sp

/** Text size tokens. */
object SolsalixTypo {
    val heading = 22.sp
    val body = 16.sp
    val caption = 12.sp
    val input = 16.sp
}
