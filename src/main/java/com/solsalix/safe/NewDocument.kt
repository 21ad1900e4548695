/*
 * Creates a binary document in a folder, named after the safe details, and returns its Uri or
 * null.
 */
package com.solsalix.safe

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import uniffi.solsalix_ffi.SafeDetails

internal fun newDocument(
    resolver: ContentResolver,
    folder: Uri,
    details: SafeDetails,
): Uri? = DocumentsContract.createDocument(
    resolver,
    folder,
    "application/octet-stream",
    details.name,
)
