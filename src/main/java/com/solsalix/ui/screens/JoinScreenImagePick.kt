/*
 * Reads an invite code from a picked image on the IO dispatcher, then stores it in code or raises
 * dropNotice when nothing was read.
 */
package com.solsalix.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun pickInviteImage(
    context: Context,
    uri: Uri,
    code: MutableState<String>,
    dropNotice: MutableState<Boolean>,
) {
    val pročitaniKod = withContext(Dispatchers.IO) {
        readInviteCode(context, uri)
    }
    // On failure, code keeps its previous value.
    if (pročitaniKod != null) code.value = pročitaniKod else dropNotice.value = true
}
