/*
 * Calls solsalixAppContentSetKopiiZhdut with the held MutableState and true whenever invoked.
 */
package com.solsalix.ui

import androidx.compose.runtime.MutableState

internal class SetKopiiZhdutAction(
    private val kopiiZhdutDelegate: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        solsalixAppContentSetKopiiZhdut(kopiiZhdutDelegate, true)
    }
}
