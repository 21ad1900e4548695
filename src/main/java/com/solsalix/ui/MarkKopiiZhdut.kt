package com.solsalix.ui

import androidx.compose.runtime.MutableState

/** Flags that copies are waiting. */
fun markKopiiZhdut(kopiiZhdut: MutableState<Boolean>) {
    // Writing the MutableState value recomposes every composable that reads this flag.
    kopiiZhdut.value = true
}
