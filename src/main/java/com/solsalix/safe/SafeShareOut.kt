package com.solsalix.safe

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns documents into files other apps can open through the system share sheet.
 *
 * Exports are plaintext files in `cacheDir/open/` under opaque names: `share-*` for [sheet] and
 * `chat-*` for break-glass exports ([chatCopy], [chatSheet]). The receiver only sees the display name
 * the caller gives, passed to FileProvider as a name override, never the on-disk name.
 *
 * No content URI is handed out until every file is written. If anything fails partway, including
 * cancellation, everything written so far is wiped. Handed-out files are zeroed and deleted after
 * [LIFETIME_MS], by [sweep], or by a later process that finds them left behind.
 *
 * The two areas are tracked separately ([issued] and [chatIssued]) so neither cleanup touches the
 * other's files.
 */
object SafeShareOut {
    private const val FOLDER = "open"
    private const val LIFETIME_MS = 10 * 60_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** `share-*` files written by this process that a receiver may still hold - the ones [sweep] destroys. */
    private val issued = LinkedHashSet<File>()

    /** Break-glass files written by this process that are not yet wiped. */
    private val chatIssued = LinkedHashSet<File>()

    /** Whether this process has already collected the `share-*` files an earlier process left behind. */
    private var initialized = false

    /** Whether this process has already collected the chat files an earlier process left behind. */
    private var chatInitialized = false

    /** One plaintext document: what it is to them, and the way its bytes get written. */
    class Document(
        val name: String,
        val mediaType: String,
        val write: suspend (OutputStream) -> Unit,
    )

    /** One break-glass export document, written by the caller straight into the given file. */
    class ChatDocument(
        val name: String,
        val mediaType: String,
        val write: suspend (File) -> Unit,
    )

    /** Once per process, wipe the chat exports an earlier process left behind. */
    fun startChatCleanup(context: Context) {
        /**
         * The folder is listed under the lock, but wiping runs on `scope`, so the caller does not
         * wait for it.
         */
        val files =
            synchronized(chatIssued) {
                // Only the first call in a process lists the folder. Later calls return nothing,
                // so chat files this process handed out are left to their own timers.
                if (chatInitialized) {
                    return@synchronized emptyList()
                }
                chatInitialized = true
                // Chat exports, plus files named "<digits>_<anything>".
                folder(context).listFiles().orEmpty().filter {
                    // `matches` tests the whole name: "123_x" is caught, "a123_x" is not.
                    it.isFile && (it.name.startsWith("chat-") || it.name.matches(Regex("""\d+_.*""")))
                }
            }

        scope.launch {
            files.forEach(::wipe)
        }
    }

    /** Write one break-glass file and return a content URI for it; the file is wiped after [LIFETIME_MS]. */
    suspend fun chatCopy(
        context: Context,
        name: String,
        write: suspend (File) -> Unit,
    ): Uri =
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            startChatCleanup(app)
            val file = File(folder(app), "chat-${java.util.UUID.randomUUID()}${extension(name, "")}")
            try {
                write(file)
                // Throws IllegalStateException if the callback made no file or an empty one. The
                // catch below wipes the file and rethrows.
                check(file.isFile && file.length() > 0L)
                val uri =
                    FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file, name)
                // The file is registered only once a URI exists, so a failed call leaves nothing
                // in `chatIssued`.
                synchronized(chatIssued) { chatIssued.add(file) }
                scope.launch {
                    delay(LIFETIME_MS)
                    synchronized(chatIssued) { chatIssued.remove(file) }
                    wipe(file)
                }
                uri
            } catch (e: Exception) {
                // NonCancellable lets the wipe run even when the failure is a
                // CancellationException.
                withContext(kotlinx.coroutines.NonCancellable) { wipe(file) }
                throw e
            }
        }

    /**
     * Remove every `share-*` file this process put out, and those an earlier process left behind.
     *
     * Files are wiped on `scope`, so this returns at once.
     */
    fun sweep(context: Context) {
        val held = takeIssued()
        scope.launch { (held + orphans(context)).forEach(::wipe) }
    }

    private fun takeIssued(): List<File> =
        synchronized(issued) {
            // The copy and the clear happen under one lock, so each file is taken by only one
            // caller.
            val taken = issued.toList()
            issued.clear()
            taken
        }

    /**
     * Files a previous process published and never took back.
     *
     * Only the first call in a process returns them; later calls return nothing.
     */
    private fun orphans(context: Context): List<File> =
        synchronized(issued) {
            if (initialized) {
                return@synchronized emptyList()
            }
            initialized = true
            // Only `share-*` files are taken; chat files are left to startChatCleanup.
            folder(context).listFiles().orEmpty().filter { it.isFile && it.name.startsWith("share-") }
        }

    private fun folder(context: Context): File = File(context.cacheDir, FOLDER).apply { mkdirs() }

    /**
     * Overwrite before delete, so an export does not leave its plaintext findable as deleted sectors on
     * flash. Deliberately best-effort: on journaling file systems an app cannot truly guarantee in-place
     * overwrite. A file that cannot be opened is still deleted.
     */
    private fun wipe(file: File) {
        runCatching {
            // The length is read before opening. A zero-length file skips the overwrite and is
            // only deleted.
            val length = file.length()
            if (length > 0L) {
                java.io.RandomAccessFile(file, "rw").use { raf ->
                    val zeros = ByteArray(64 * 1024)
                    var remaining = length
                    while (remaining > 0) {
                        // For 150,000 bytes the writes are 65,536, 65,536 and 18,928.
                        val n = minOf(remaining, zeros.size.toLong()).toInt()
                        raf.write(zeros, 0, n)
                        remaining -= n
                    }
                    // Pushes the zeros to storage before the delete.
                    raf.fd.sync()
                }
            }
        }
        // This is a separate runCatching, so a failed overwrite still leads to a delete.
        runCatching { file.delete() }
    }

    /**
     * The file extension for an export: taken from the media type when it is a known one, else from the
     * end of the original file name, so receivers can tell what kind of file they got.
     */
    private fun extension(
        name: String,
        mediaType: String,
    ): String {
        // The media type wins over the name. Chat exports pass "", which never matches, so they
        // always fall back to the name.
        val known =
            mapOf(
                "application/pdf" to ".pdf",
                "image/jpeg" to ".jpg",
                "image/png" to ".png",
                "image/webp" to ".webp",
                "application/vnd.oasis.opendocument.text" to ".odt",
                "application/vnd.oasis.opendocument.spreadsheet" to ".ods",
                "application/vnd.oasis.opendocument.presentation" to ".odp",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to ".docx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to ".xlsx",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation" to ".pptx",
            )[mediaType]
        if (known != null) {
            return known
        }
        // Fallback: letters and digits after the last dot of the name, at most 12 of them.
        val fromName = name.substringAfterLast('.', "").filter(Char::isLetterOrDigit).take(12)
        // "report.final.PDF" gives ".PDF", and "notes" gives "".
        return if (fromName.isEmpty()) "" else ".$fromName"
    }

    private fun otpravka(
        app: Context,
        files: List<File>,
        names: List<String>,
        types: List<String>,
    ): Intent {
        // One content URI per file, each labelled with the name the receiver should see.
        val uris = files.mapIndexed { i, f ->
            FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", f, names[i])
        }

        // Advertise exactly what is shared: the single type when everything agrees, else the common
        // family, else anything.
        val distinctTypes = types.distinct()
        val queries =
            if (distinctTypes.size == 1) {
                distinctTypes.first()
            } else {
                distinctTypes
                    .map { it.substringBefore('/') }
                    .distinct()
                    .let { families -> if (families.size == 1) "${families.single()}/*" else "*/*" }
            }

        return Intent(
            if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE,
        ).apply {
            type = queries
            // ACTION_SEND takes a single Uri extra, while ACTION_SEND_MULTIPLE expects an
            // ArrayList.
            if (uris.size == 1) {
                putExtra(Intent.EXTRA_STREAM, uris[0])
            } else {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            // Receivers need read access to the content URIs.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The read grant covers URIs in the intent's ClipData, so every stream URI is put in
            // the clip as well.
            clipData =
                ClipData.newUri(app.contentResolver, names[0], uris[0]).also { clip ->
                    uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
                }
        }
    }

    /**
     * Like [sheet] for several files, but for the break-glass chat export. Its files are tracked in
     * [chatIssued] rather than [issued] and get their own timed wipe.
     */
    suspend fun chatSheet(
        context: Context,
        documents: List<ChatDocument>,
    ): Intent {
        // An empty list fails with IllegalArgumentException before any file is written.
        require(documents.isNotEmpty())
        val app = context.applicationContext
        val files = mutableListOf<File>()
        try {
            withContext(Dispatchers.IO) {
                startChatCleanup(app)
                documents.forEach { document ->
                    kotlinx.coroutines.currentCoroutineContext().ensureActive()
                    val file =
                        File(
                            folder(app),
                            "chat-${java.util.UUID.randomUUID()}${extension(
                                document.name,
                                "",
                            )}",
                        )
                    // The file is recorded before writing, so a partial file from a throwing write
                    // is still wiped.
                    files.add(file)
                    document.write(file)
                    check(file.isFile && file.length() > 0L)
                }
            }
            // Unlike sheet, earlier chat files are not wiped here; each batch keeps its own timer.
            synchronized(chatIssued) { chatIssued.addAll(files) }
            scope.launch {
                delay(LIFETIME_MS)
                synchronized(chatIssued) { chatIssued.removeAll(files.toSet()) }
                files.forEach { wipe(it) }
            }
            return Intent.createChooser(
                otpravka(
                    app,
                    files,
                    documents.map { it.name },
                    documents.map { it.mediaType },
                ),
                null,
            )
        } catch (e: Exception) {
            // IO plus NonCancellable, so a cancelled export still wipes its partial plaintext off
            // the main thread.
            withContext(kotlinx.coroutines.NonCancellable + Dispatchers.IO) {
                files.forEach { wipe(it) }
            }
            throw e
        }
    }

    /** Write one document into a private file and return a share-sheet intent for it. */
    suspend fun sheet(
        context: Context,
        name: String,
        mediaType: String,
        write: suspend (OutputStream) -> Unit,
    ): Intent = sheet(context, listOf(Document(name, mediaType, write)))

    /**
     * Write up to 100 documents and return ONE share-sheet intent offering them all.
     *
     * Every byte is written before any content URI is handed to the system, and a failure - including
     * cancellation - destroys everything written so far. Each document gets its own opaque file name:
     * the receiver only learns what the caller calls it, never the path.
     */
    suspend fun sheet(
        context: Context,
        documents: List<Document>,
    ): Intent {
        require(documents.isNotEmpty())
        // Accepts 1 to 100 documents.
        require(documents.size <= 100)
        val app = context.applicationContext
        val produced = mutableListOf<File>()
        try {
            // Starting a sheet first wipes every `share-*` file from earlier sheets, whether from
            // this process or one left behind, so only the newest sheet's files stay readable.
            withContext(Dispatchers.IO) {
                (takeIssued() + orphans(app)).forEach(::wipe)
                // One stamp per call plus the index keeps names unique within a batch, e.g.
                // `share-<uuid>-0.pdf` and `share-<uuid>-1.jpg`.
                val stamp = java.util.UUID.randomUUID().toString()
                documents.forEachIndexed { i, doc ->
                    kotlinx.coroutines.currentCoroutineContext().ensureActive()
                    val file = File(folder(app), "share-$stamp-$i${extension(doc.name, doc.mediaType)}")
                    // The file is recorded before writing, so a half-written file is wiped on
                    // failure.
                    produced.add(file)
                    // `use` closes the stream even when the callback throws.
                    FileOutputStream(file).use { doc.write(it) }
                }
                // One more cancellation check after the last write, so a cancelled call never
                // registers its files in `issued`; the catch below wipes them instead.
                kotlinx.coroutines.currentCoroutineContext().ensureActive()
                // Files join `issued` only once every write has finished; until then `produced` is
                // their only owner.
                synchronized(issued) { issued.addAll(produced) }
            }

            val chooser =
                otpravka(
                    app,
                    produced,
                    documents.map { it.name },
                    documents.map { it.mediaType },
                )
            // The timer runs on the object's own scope, not the caller's, so it still wipes after
            // LIFETIME_MS even if the caller is gone.
            scope.launch {
                delay(LIFETIME_MS)
                synchronized(issued) { issued.removeAll(produced.toSet()) }
                produced.forEach(::wipe)
            }
            return Intent.createChooser(chooser, null)
        } catch (e: Exception) {
            // Never publish a partial export, and never leave written files in `issued` with no owner.
            synchronized(issued) { issued.removeAll(produced.toSet()) }
            // Clean up under NonCancellable so a cancelled share still wipes its partial plaintext.
            withContext(kotlinx.coroutines.NonCancellable + Dispatchers.IO) {
                produced.forEach(::wipe)
            }
            throw e
        }
    }
}
