package com.solsalix.safe

import android.content.Context
import android.net.Uri
import java.io.OutputStream

// Opens a write stream to the chosen destination, or null when the resolver provides none.
suspend fun openExportStream(context: Context, uri: Uri): OutputStream? =
    context.contentResolver.openOutputStream(uri, "w")
