/*
 * Opens a write-mode output stream to a document Uri, or returns null.
 */
package com.solsalix.safe

import android.content.ContentResolver
import android.net.Uri
import java.io.OutputStream

internal fun openTreeOutput(
    resolver: ContentResolver,
    made: Uri,
): OutputStream? = resolver.openOutputStream(made, "w")
