/*
 * Builds the review of the open document before sharing: it drops the old review, classifies the
 * file as cleaned, refused or as is, and publishes only if still active.
 */
package com.solsalix.safe

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import uniffi.solsalix_ffi.SafeDetails
import uniffi.solsalix_ffi.safeLaundryIsCleanable

internal suspend fun CoroutineScope.loadReview(
  context: Context,
  runtime: SafeRuntime,
  review: MutableState<SafeReview?>,
  details: MutableState<SafeDetails?>,
  sharing: MutableState<Boolean>,
  trash: MutableState<Boolean>,
  shareSet: MutableState<List<SafeDetails>>,
) {
  forgetReview(review.value)
  review.value = null
  val file = details.value ?: return
  // Outside share mode, for trashed files, or while a share set exists, the review stays null.
  if (!sharing.value || trash.value || shareSet.value.isNotEmpty()) return
  val next =
      try {
        if (safeLaundryIsCleanable(file.mediaType)) {
          SafeReview.Cleaned(cleanedView(context, runtime, file))
        } else if (passwordOffice(context, runtime, file)) {
          SafeReview.Refused("encrypted")
        } else {
          SafeReview.AsIs
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: SafeCleanRefused) {
        SafeReview.Refused(e.code)
      } catch (e: Exception) {
        SafeReview.Refused("failed")
      }
  // A cancelled run throws here, so a stale result never replaces a newer review.
  ensureActive()
  review.value = next
}
