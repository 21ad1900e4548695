/*
 * Exports a safe to a Uri: an exit built from the UI state writes into a stream opened on the IO
 * dispatcher, which is then flushed and always closed.
 */
package com.solsalix.safe

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.SafeDetails

internal suspend fun runExport(
    details: SafeDetails,
    context: Context,
    runtime: SafeRuntime,
    useOriginal: MutableState<Boolean>,
    review: MutableState<SafeReview?>,
    progress: MutableState<ULong?>,
    uri: Uri,
) {
    val exit =
        exitOf(context, runtime, useOriginal, review, progress, details)
    val output = withContext(Dispatchers.IO) { openExportStream(context, uri) }
    // A null stream throws IllegalStateException here, before the try, so nothing is closed.
    checkNotNull(output) { "Destination unavailable" }
    // The Result of closeOutput is discarded, so a close failure never hides a write or flush
    // error.
    try {
        exit.write(output)
        withContext(Dispatchers.IO) { flushOutput(output) }
    } finally {
        // Close even when the export was cancelled.
        withContext(Dispatchers.IO + NonCancellable) { closeOutput(output) }
    }
}
