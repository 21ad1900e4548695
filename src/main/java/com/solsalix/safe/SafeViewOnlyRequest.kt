/*
 * Holds a name, MIME type and suspending ParcelReader opener; only this module can construct one.
 */
package com.solsalix.safe

import uniffi.solsalix_ffi.ParcelReader

class SafeViewOnlyRequest internal constructor(
    val name: String,
    val mime: String,
    val open: suspend () -> ParcelReader,
)
