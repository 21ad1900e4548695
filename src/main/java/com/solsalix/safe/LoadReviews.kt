/*
 * Reviews each item of a multi-document share set in list order, storing results in a map keyed by
 * setKey and publishing each result as soon as it is ready.
 */
package com.solsalix.safe

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import uniffi.solsalix_ffi.SafeDetails
import uniffi.solsalix_ffi.safeLaundryIsCleanable

// Reviews every item of a shared set that has no review yet; cleaned bytes are wiped and only
// the report fields are kept.
internal suspend fun CoroutineScope.loadReviews(
  context: Context,
  runtime: SafeRuntime,
  shareSet: MutableState<List<SafeDetails>>,
  setReviews: MutableState<Map<String, SafeReview>>,
) {
  for (file in shareSet.value) {
    val id = setKey(file)
    // Already-reviewed keys are skipped, so a rerun only processes new items and duplicate keys
    // are reviewed once.
    if (setReviews.value.containsKey(id)) continue
    val next =
        try {
          // A cleanable type is checked first, so passwordOffice only runs for types that cannot
          // be cleaned.
          if (safeLaundryIsCleanable(file.mediaType)) {
            val cleaned = cleanedView(context, runtime, file)
            cleaned.bytes.fill(0)
            SafeReview.Cleaned(
                CleanedView(
                    ByteArray(0),
                    ByteArray(0),
                    ByteArray(0),
                    cleaned.removed,
                    cleaned.kept,
                    cleaned.unchecked,
                    cleaned.reencoded,
                    cleaned.warnings))
          } else if (passwordOffice(context, runtime, file)) {
            SafeReview.Refused("encrypted")
          } else {
            SafeReview.AsIs
          }
        } catch (e: CancellationException) {
          // Rethrown so the Exception catch below cannot record cancellation as "failed".
          throw e
        } catch (e: SafeCleanRefused) {
          SafeReview.Refused(e.code)
        } catch (e: Exception) {
          SafeReview.Refused("failed")
        }
    // Checked per item, so a cancelled loop stores nothing more.
    ensureActive()
    // A new map is assigned instead of mutating the old one, so Compose sees the change; after two
    // of five files, the map holds two entries.
    setReviews.value = setReviews.value + (id to next)
  }
}
