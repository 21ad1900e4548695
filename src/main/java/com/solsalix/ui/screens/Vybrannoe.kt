package com.solsalix.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Holding pen for the composer's selected files on disk. Keyed by chat
// identity; survives composer, chat, and process loss.
object Vybrannoe {
    // private app-storage directory holding the copies
    private var dir: File? = null
    /**
     * Only keys that pass allowed() are kept here once reconcile has run; attach loads any
     * well-formed key.
     */
    private val map = HashMap<String, Zapisannoe>()
    // destination paths a staging copy is writing right now; sweep must not
    // delete them before commit publishes them
    private val copying = HashSet<String>()
    // format: compose-v1-<64 hex>
    private val keyFormat = Regex("compose-v1-[0-9a-f]{64}")
    // keys registered by the last reconcile; null admits every well-formed key
    private var liveKeys: Set<String>? = null

    // further paths every sweep keeps, read afresh at each sweep (set by protect)
    private var protectedNow: () -> Set<String> = { emptySet() }

    internal fun allowed(key: String) = keyFormat.matches(key) && (liveKeys?.contains(key) ?: true)

    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // durable record of the saved selections
    private const val INDEX = "index.json"

    // picks up from the last time it ran
    @Synchronized
    fun attach(context: Context) {
        if (dir != null) return
        // Canonical, so ownFile can compare a file's canonical parent to it directly.
        val d = File(context.filesDir, "chat_compose").apply { mkdirs() }.canonicalFile
        dir = d
        // A missing or malformed index loads nothing and is not an error.
        runCatching { JSONObject(File(d, INDEX).readText()) }.getOrNull()?.let { root ->
            root.keys().forEach { k ->
                if (!keyFormat.matches(k)) { return@forEach }
                val arr = root.optJSONArray(k) ?: return@forEach
                // Entries whose path is not a file directly inside dir, or is gone, are dropped.
                val list = (0 until arr.length()).mapNotNull {
                    arr.optJSONObject(it)?.let { o ->
                        ownFile(o.optString("path"))?.takeIf{ f -> f.isFile }?.let { f ->
                            PickedFile(Uri.fromFile(f), o.optString("name"), f.length(), o.optString("display"))
                        }
                    }
                }
                // Keys left with no files are not restored.
                if (list.isNotEmpty()) { map[k] = Zapisannoe(k, mutableStateOf(list)) }
            }
        }
        // rewrite the index so an unreadable or partial one is replaced
        save()
    }

    // Reactive getter. Same instance always for the same registered key —
    // callers can remember{} on it or not, doesn't matter.
    @Synchronized
    fun state(key: String): MutableState<List<PickedFile>> {
        // A detached state: its setter never stores anything, because map never holds it.
        if (!allowed(key)) { return Zapisannoe(key, mutableStateOf(emptyList())) }
        return map.getOrPut(key) { Zapisannoe(key, mutableStateOf(emptyList())) }
    }

    // Callers declare the current-process compose-key registry before trusting
    // reads or accepting mutations. Keys outside it are inert until a future
    // registry admits them. Entries for such keys are dropped, the index is
    // rewritten and unreferenced files are swept.
    @Synchronized
    fun reconcile(keys: Set<String>, protectedPaths: Set<String>): Boolean {
        liveKeys = keys
        // removing an entry has the same contract as clearing it
        map.keys.filter { !allowed(it) }.forEach { map.remove(it)?.inner?.value = emptyList() }
        // Short-circuits, so files are not swept while an unwritten index may still reference
        // them.
        return save() && sweep(protectedPaths)
    }
    @Synchronized
    fun paths() = map.values.flatMap { z -> z.value.mapNotNull { it.uri.path } }.toSet() + copying

    // own, normalized means a relative path cannot map through "../" text
    internal fun ownFile(path: String): File? = runCatching {
        // Accepts only direct children of dir; symlinks and "." or ".." segments fail the
        // absolute-equals-canonical check.
        File(path).takeIf { it.canonicalFile.parentFile == dir && it.absoluteFile == it.canonicalFile }
    }.getOrNull()

    // Paths that a file the core still sends from may hold; every later sweep keeps them.
    @Synchronized
    fun protect(paths: () -> Set<String>) {
        protectedNow = paths
    }

    // Deletes files in the directory that no entry, staging copy,
    // protectedPaths or protect() references. Returns false if a deletion failed.
    @Synchronized
    fun sweep(protectedPaths: Set<String>): Boolean {
        // an index write is pending; retry it before deleting anything
        if (indexNeedsWrite && !save()) { return false }
        // Before attach there is nothing to sweep, and this reports failure.
        val d = dir ?: return false
        val keep = paths() + protectedPaths + protectedNow()
        var confirmed = true
        d.listFiles()?.forEach { f ->
            if (f.name != INDEX && f.isFile && f.absolutePath !in keep) {
                // A file that is already gone counts as deleted.
                ownFile(f.path)?.let { if (!f.delete() && f.exists()) { confirmed = false } }
            }
        }
        return confirmed
    }

    /** What a pick left in the composer: its [files] now, and the notice key when it was refused. */
    class Ishod(val files: List<PickedFile>, val refusalKey: String?)

    // picks of each key still being copied, counted against the limit of ten
    private val naPodhode = HashMap<String, Int>()

    fun add(context: Context, key: String, uris: List<Uri>): Ishod {
        attach(context)
        val z = synchronized(this) {
            if (!allowed(key)) { return Ishod(emptyList(), null) }
            // Captured so publish can tell whether this entry was removed or replaced in the
            // meantime.
            val z = state(key)
            // The whole batch is refused if the total would pass ten: with 8 held (or being
            // copied), picking 3 adds none of them.
            if (z.value.size + (naPodhode[key] ?: 0) + uris.size > PREDEL_NABORA) {
                return Ishod(z.value, "chat.attachment_limit")
            }
            naPodhode[key] = (naPodhode[key] ?: 0) + uris.size
            z
        }
        // copy on the IO dispatcher, then publish on the main thread
        io.launch {
            // URIs that fail to copy are skipped, so added may be shorter than uris.
            val added = uris.mapNotNull { context.copyIn(it) }
            withContext(Dispatchers.Main) {
                synchronized(this@Vybrannoe) {
                    naPodhode[key] = ((naPodhode[key] ?: 0) - uris.size).coerceAtLeast(0)
                    // append only if the entry is still the registered one
                    if (allowed(key) && map[key] === z) { z.value += added } else {
                        // the entry was removed or replaced; discard the copies
                        added.forEach { f -> f.uri.path?.let{ x -> ownFile(x)?.delete()} }
                    }
                    // either branch means the stage is over
                    added.forEach { f -> f.uri.path?.let { copying.remove( it )} }
                }
            }
        }
        return Ishod(z.value, null)
    }

    /**
     * Puts files already in this folder (a forwarded set) into [key]'s composer: true when they
     * were added, false when they would pass ten (nothing added), null when [key] takes none.
     * Added files are no longer held.
     */
    @Synchronized
    fun polozhit(key: String, files: List<PickedFile>): Boolean? {
        if (!allowed(key) || dir == null) return null
        val z = state(key)
        if (z.value.size + (naPodhode[key] ?: 0) + files.size > PREDEL_NABORA) return false
        z.value += files
        files.forEach { f -> f.uri.path?.let { copying.remove(it) } }
        return map[key] === z
    }

    /** Drops files of this folder that no composer will take: released and deleted. */
    @Synchronized
    fun brosit(files: List<PickedFile>) {
        files.forEach { f -> f.uri.path?.let { p -> copying.remove(p); ownFile(p)?.let(::steret) } }
    }

    /** Keeps [paths] from every sweep until [otpustit] (a send still reading them). */
    @Synchronized
    fun uderzhat(paths: List<String>) { copying.addAll(paths) }

    @Synchronized
    fun otpustit(paths: List<String>) { copying.removeAll(paths.toSet()) }

    /** Overwrites a file with zeros before deleting it; a file already gone counts as deleted. */
    fun steret(file: File) {
        runCatching {
            if (file.isFile) {
                java.io.RandomAccessFile(file, "rw").use { raf ->
                    val zero = ByteArray(64 * 1024)
                    var left = raf.length()
                    while (left > 0) { val n = minOf(left, zero.size.toLong()).toInt(); raf.write(zero, 0, n); left -= n }
                    raf.fd.sync()
                }
            }
        }
        file.delete()
    }

    /**
     * Files written here from [write]rs (a set on its way to a chat), each named as given; held
     * against sweeps until put into a composer or dropped. A failed write drops them all.
     */
    suspend fun dlyaPeresylki(context: Context, items: List<Pair<String, suspend (File) -> Unit>>): List<PickedFile> {
        attach(context)
        val made = ArrayList<PickedFile>()
        try {
            for ((name, write) in items) {
                val out = synchronized(this) { File.createTempFile("picked-", ".bin", dir).also { copying.add(it.absolutePath) } }
                made += PickedFile(Uri.fromFile(out), name, 0, name)
                withContext(Dispatchers.IO) { write(out) }
                made[made.lastIndex] = made.last().copy(size = out.length())
            }
        } catch (e: Exception) {
            brosit(made)
            throw e
        }
        return made
    }

    /**
     * The safe's chosen files into [key]'s composer, each named `safe-[vo-]<mark>-name`
     * ([imyaKopiiSeyfa]) so the composer shows its mark. More than ten in all is refused.
     */
    suspend fun izSeyfa(context: Context, key: String, chosen: List<com.solsalix.safe.SafeChosen>) {
        attach(context)
        val held = synchronized(this) { if (allowed(key)) state(key).value.size else PREDEL_NABORA }
        if (held + chosen.size > PREDEL_NABORA) throw com.solsalix.safe.SafeSelectionFull()
        val files = dlyaPeresylki(context, chosen.map { c ->
            val write: suspend (File) -> Unit = { f -> f.outputStream().use { out -> c.write(out); out.fd.sync() } }
            imyaKopiiSeyfa(c.mark, c.viewOnly) + c.name to write
        }).zip(chosen) { f, c -> f.copy(displayName = c.name) }
        withContext(Dispatchers.Main) {
            if (polozhit(key, files) != true) { brosit(files); throw com.solsalix.safe.SafeSelectionFull() }
        }
    }

    private fun Context.copyIn(uri: Uri): PickedFile? {
        var stage: File? = null
        return try {
            val name = contentResolver.query(uri, null, null, null, null)?.use { c ->
                c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && c.moveToFirst() }?.let { c.getString(it) }
            } ?: "file"
            // register the staging file before writing so sweep leaves it alone
            val out = synchronized(this@Vybrannoe) { File.createTempFile("picked-", ".bin", dir).also { copying.add(it.absolutePath); stage = it } }
            checkNotNull(contentResolver.openInputStream(uri)).use { ins -> out.outputStream().use { ins.copyTo(it) } }
            // The display name serves as both name and display; "file" when the provider gives
            // none.
            PickedFile(Uri.fromFile(out), name, out.length(), name)
        } catch (_: Exception) {
            // drop the partial copy
            synchronized(this@Vybrannoe) { stage?.let { copying.remove(it.absolutePath); it.delete() } }
            null
        }
    }

    /**
     * Delegates everything except value, whose setter is the only write path that saves.
     */
    private class Zapisannoe(val key: String, val inner: MutableState<List<PickedFile>>) :
        MutableState<List<PickedFile>> by inner {
        override var value: List<PickedFile>
            get() = inner.value
            set(v) {
                synchronized(this@Vybrannoe) {
                    // the entry may have been removed while this object is
                    // still referenced; a stale set must not change the state
                    // or the index
                    if (allowed(key) && map[key] === this) { inner.value = v; save() }
                }
            }
    }

    /**
     * Stays true after a failed save, so the next sweep retries the write.
     */
    private var indexNeedsWrite = false

    @Synchronized
    private fun save(): Boolean {
        return dir?.let { d ->
            indexNeedsWrite=true
            // Empty lists and disallowed keys are not written, matching what attach would restore.
            JSONObject().apply {
                map.forEach { (k, z) ->
                    if (allowed(k) && z.value.isNotEmpty()) {
                        put(k, JSONArray(z.value.map { JSONObject().put("path", it.uri.path).put("name", it.name).put("display", it.displayName) }))
                    }
                }
            }.toString().let { runCatching {
                // write to a temp file and rename it over the index so a
                // failed write never leaves a truncated index
                val tmp = File(d, "$INDEX.tmp")
                // Synced before the rename, so the index name never points at unflushed data.
                tmp.outputStream().use { out -> out.write(it.toByteArray()); out.fd.sync() }
                Files.move(tmp.toPath(), File(d, INDEX).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                indexNeedsWrite = false
                true
            }.getOrDefault(false) }
        } ?: false
    }
}
