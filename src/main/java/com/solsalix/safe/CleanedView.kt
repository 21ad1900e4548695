package com.solsalix.safe

import uniffi.solsalix_ffi.SafeDetails

class CleanedView(
    val document: ByteArray,
    val version:  ByteArray,
    val bytes:    ByteArray,
    val removed:  List<String>,              // kinds dropped
    val kept:     List<String>,              // kinds kept
    val unchecked: List<String>,             // kinds the platform can't clean
    val reencoded: Boolean,                  // bytes were re-encoded
    val warnings: List<String> = emptyList(),
) {
    /**
     * Compares array contents, since ByteArray equality is by reference; document and version must
     * both match.
     */
    fun isOf(d: SafeDetails) = document.contentEquals(d.document) && version.contentEquals(d.version)
}
