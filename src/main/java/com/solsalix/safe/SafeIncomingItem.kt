/*
 * A named incoming item whose suspending open call yields a ParcelReader.
 */
package com.solsalix.safe

import uniffi.solsalix_ffi.ParcelReader

class SafeIncomingItem(val name: String, val open: suspend () -> ParcelReader)
