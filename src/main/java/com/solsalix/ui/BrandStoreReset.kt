package com.solsalix.ui

import androidx.compose.runtime.DisposableEffectResult

import com.solsalix.BrandStore

// При выходе из композиции сбрасывает контекст покупки.
class BrandStoreReset(private val brandStore: BrandStore) : DisposableEffectResult {
    override fun dispose() {
        // Cleared so a later composition does not see a stale purchase context.
        brandStore.priPokupke = null
    }
}
