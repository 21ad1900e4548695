/*
 * Groups incoming items with a consumed callback; the second constructor wraps one named item.
 */
package com.solsalix.safe

import uniffi.solsalix_ffi.ParcelReader

class SafeIncoming(val items: List<SafeIncomingItem>, val consumed: () -> Unit) {
    constructor(name: String, open: suspend () -> ParcelReader, consumed: () -> Unit) :
        this(listOf(SafeIncomingItem(name, open)), consumed)
}
