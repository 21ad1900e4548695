/*
 * Builds a chosen entry for every document in the share set, hands the whole list to the target in
 * one put call, and only then posts the added notice.
 */
package com.solsalix.safe

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solsalix.ui.screens.Pometka
import uniffi.solsalix_ffi.SafeDetails

internal suspend fun addAllToMessage(
    target: SafeTarget,
    shareSet: MutableState<List<SafeDetails>>,
    useOriginal: MutableState<Boolean>,
    context: Context,
    runtime: SafeRuntime,
    review: MutableState<SafeReview?>,
    progress: MutableState<ULong?>,
    setReviews: MutableState<Map<String, SafeReview>>,
    viewOnly: MutableState<Boolean>,
    notice: MutableState<String?>,
) {
    target.put(
        shareSet.value.map { details ->
            val exit = setExit(
                useOriginal,
                context,
                runtime,
                review,
                progress,
                setReviews,
                details,
            )
            SafeChosen(
                name = details.name,
                mark = exit.mark,
                viewOnly = viewOnly.value && target.viewOnlyAllowed,
                write = exit.write,
            )
        },
    )
    setNotice(notice, "safe.added_to_message")
}
