/*
 * Bundles the version, notes and url strings into one read-only value compared by content.
 */
package com.solsalix

data class ReadyUpdate(
    val version: String,
    val notes: String,
    val url: String,
)
