/*
 * Forwards a code string to BrandStore.checkCode and returns its Result unchanged.
 */
package com.solsalix.ui.overlays

import com.solsalix.BrandStore

internal fun checkCodeResult(store: BrandStore, value: String): Result<Long> = store.checkCode(value)
