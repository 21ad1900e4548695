package com.solsalix.ui

import android.content.Context
import android.net.Uri
import kotlin.jvm.internal.Ref

// Hand the attachment off to another app and record whether it succeeded.
private fun runOpenAttachment(
    ok: Ref.BooleanRef,
    uri: Uri,
    action: Int,
    context: Context,
    filename: String,
    mime: String,
) {
    // The result goes into a shared ref so the caller can read it afterwards.
    ok.element = openAttachmentHandoff(action, context, filename, mime, uri)
}
