// Stand-in for androidx.core's FileProvider (AAR, not served here): a ContentProvider that maps files under the roots of its android.support.FILE_PROVIDER_PATHS xml to content:// URIs and serves them.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    private lateinit var roots: Map<String, File>

    override fun onCreate() = true

    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        // require throws IllegalArgumentException for this check and the next; androidx's
        // FileProvider throws SecurityException for both.
        require(!info.exported) { "Provider must not be exported" }
        require(info.grantUriPermissions) { "Provider must grant uri permissions" }
        roots = readRoots(context, info)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = fileFor(uri)
        val name = uri.getQueryParameter(DISPLAY_NAME_PARAM) ?: file.name
        val columns = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        val values = columns.map { if (it == OpenableColumns.DISPLAY_NAME) name else file.length() }
        return MatrixCursor(columns.toTypedArray(), 1).apply { addRow(values) }
    }

    override fun getType(uri: Uri): String {
        val name = uri.getQueryParameter(DISPLAY_NAME_PARAM) ?: fileFor(uri).name
        val extension = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = if (fileFor(uri).delete()) 1 else 0

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    private fun fileFor(uri: Uri): File {
        val path = uri.encodedPath.orEmpty().removePrefix("/")
        val root = roots[Uri.decode(path.substringBefore('/'))]
            ?: throw IllegalArgumentException("Unable to find configured root for $uri")
        val file = File(root, Uri.decode(path.substringAfter('/', ""))).canonicalFile
        if (!file.isUnder(root)) throw SecurityException("Resolved path jumped beyond configured root")
        return file
    }

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"
        private const val DISPLAY_NAME_PARAM = "displayName"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val path = file.canonicalFile
            val (name, root) = readRoots(context, info).entries
                .filter { path.isUnder(it.value) }
                .maxByOrNull { it.value.path.length }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val relative = path.path.removePrefix(root.path).removePrefix("/")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + '/' + Uri.encode(relative, "/"))
                .build()
        }

        /** The display name is carried in the URI and answered for OpenableColumns.DISPLAY_NAME. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File, displayName: String): Uri =
            getUriForFile(context, authority, file).buildUpon()
                .appendQueryParameter(DISPLAY_NAME_PARAM, displayName)
                .build()

        // Not cached: the context's folders may differ between runs in one process (Robolectric).
        private fun readRoots(context: Context, info: ProviderInfo): Map<String, File> {
            val res = info.metaData?.getInt(META_DATA_FILE_PROVIDER_PATHS) ?: 0
            require(res != 0) { "Missing $META_DATA_FILE_PROVIDER_PATHS meta-data" }
            val roots = HashMap<String, File>()
            context.resources.getXml(res).use { parser ->
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    // An external-media-path element, which androidx maps to the first of the
                    // context's external media folders, is skipped here like an unknown tag.
                    val base = when (parser.name) {
                        "root-path" -> File("/")
                        "files-path" -> context.filesDir
                        "cache-path" -> context.cacheDir
                        "external-path" -> Environment.getExternalStorageDirectory()
                        "external-files-path" -> context.getExternalFilesDir(null)
                        "external-cache-path" -> context.externalCacheDir
                        else -> null
                    } ?: continue
                    val name = parser.getAttributeValue(null, "name")
                    require(!name.isNullOrEmpty()) { "Name must not be empty" }
                    roots[name] = File(base, parser.getAttributeValue(null, "path").orEmpty()).canonicalFile
                }
            }
            return roots
        }

        private fun File.isUnder(root: File) = path == root.path || path.startsWith(root.path.trimEnd('/') + "/")
    }
}
