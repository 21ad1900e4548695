// Stand-in for androidx.activity.result's ActivityResult, ActivityResultCallback, ActivityResultLauncher and PickVisualMediaRequest (AAR, not served here).
package androidx.activity.result

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VisualMediaType

class ActivityResult(val resultCode: Int, val data: Intent?)

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
    abstract fun unregister()
}

class PickVisualMediaRequest(val mediaType: VisualMediaType)
