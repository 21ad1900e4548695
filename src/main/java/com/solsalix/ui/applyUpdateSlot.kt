/*
 * Applies the given UpdateSlot and returns the Boolean that its apply call gives back.
 */
package com.solsalix.ui

import com.solsalix.UpdateSlot

fun applyUpdateSlot(updateSlot: UpdateSlot): Boolean {
    return updateSlot.apply()
}
