/*
 * Decodes a QR image from uri and passes the text to extractInviteCode; any thrown exception or
 * absent code yields null.
 */
package com.solsalix.ui.screens

import android.content.Context
import android.net.Uri

internal fun readInviteCode(context: Context, uri: Uri): String? = runCatching {
    QrDecoder.fromFile(context.contentResolver, uri)
}.getOrNull()?.let(::extractInviteCode)
