/*
 * Prepares one document's exit and opens the share sheet with that single document.
 */
package com.solsalix.safe

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import uniffi.solsalix_ffi.SafeDetails

/**
 * Share a document: prepare its exit, then open the share sheet with it.
 */
internal suspend fun shareDocument(
    details: SafeDetails,
    context: Context,
    runtime: SafeRuntime,
    useOriginal: MutableState<Boolean>,
    review: MutableState<SafeReview?>,
    progress: MutableState<ULong?>,
    shareSheet: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // The exit is prepared first because the share entry carries its write value.
    val exit = exitOf(context, runtime, useOriginal, review, progress, details)
    // The share list holds only this document, with its name and media type.
    launchShare(context, runtime, shareSheet, listOf(SafeShareOut.Document(details.name, details.mediaType, exit.write)))
}
