// Stand-in for androidx.activity.result.contract (AAR, not served here): ActivityResultContract and the contracts the app launches, each building the platform Intent and reading its result.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

class ActivityResultContracts private constructor() {

    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent) = input
        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    open class OpenDocument : ActivityResultContract<Array<String>, Uri?>() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT).putExtra(Intent.EXTRA_MIME_TYPES, input).setType("*/*")
        override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    open class OpenMultipleDocuments : ActivityResultContract<Array<String>, List<Uri>>() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .putExtra(Intent.EXTRA_MIME_TYPES, input)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                .setType("*/*")
        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.uris().orEmpty()
    }

    /**
     * The permission dialog, started for a result as any other activity; its result carries the
     * grant results under androidx's extra name.
     */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        /**
         * This stub has no synchronous result, so the permission activity starts even for a
         * permission already granted; androidx returns true at once in that case without launching
         * anything.
         */
        override fun createIntent(context: Context, input: String): Intent =
            Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, arrayOf(input))
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
            resultCode == Activity.RESULT_OK &&
                intent?.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)?.firstOrNull() == PackageManager.PERMISSION_GRANTED

        companion object {
            const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
            const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
            const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
        }
    }

    open class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        sealed interface VisualMediaType
        object ImageOnly : VisualMediaType

        /**
         * Only SDK_INT 33 and above counts as having the picker here, whereas androidx also uses
         * ACTION_PICK_IMAGES on API 30 to 32 when the R SDK extension is at least 2, and tries a
         * system fallback picker before the document picker.
         */
        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent {
            val mime = when (input.mediaType) { ImageOnly -> "image/*" }
            // The system photo picker exists from API 33; before it the document picker stands in,
            // as androidx does when the picker is missing.
            return if (Build.VERSION.SDK_INT >= 33) Intent(MediaStore.ACTION_PICK_IMAGES).setType(mime)
            else Intent(Intent.ACTION_OPEN_DOCUMENT).setType(mime)
        }
        override fun parseResult(resultCode: Int, intent: Intent?) =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.uris()?.firstOrNull()
    }
}

private fun Intent.uris(): List<Uri> {
    val out = LinkedHashSet<Uri>()
    data?.let(out::add)
    val clip = clipData ?: return out.toList()
    for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let(out::add)
    return out.toList()
}
