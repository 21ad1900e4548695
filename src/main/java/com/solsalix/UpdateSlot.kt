/*
 * Schedules background update checks on one daemon thread, keeps their outcome in a JSON state
 * file, and installs a newer APK when asked. Construction restores last_check, next_check and any
 * ready update from that file. start() then arms a task that calls checkIfDue and re-arms itself
 * after every run, and checkIfDue publishes a newer release through readyUpdates. apply() runs on
 * the caller's thread: it reads the expected SHA-256 from version.json, downloads the APK with
 * retries and hands the verified file to the system installer.
 */
package com.solsalix

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Background update checks. Check period of 10 minutes plus random jitter
 * (up to one hour), with the first check 30 seconds after the first launch and re-evaluated
 * when the application is opened. On retries - at shorter intervals. A new version is downloaded
 * only through [apply]. On Android, the APK is checked against the manifest's
 * SHA-256 and installed via the system installer.
 *
 * Any network or parsing error is a silent termination of the attempt - errors are
 * never logged.
 *
 * The check state is in a separate file.
 * Cheap checks: at the scheduled time, check the remote release JSON. If it lists a newer
 * version, that version becomes ready and is published through [readyUpdates].
 */
class UpdateSlot(
    private val context: Context,
    private val clock: () -> Long = { nowSecs() },
    private val jitter: () -> Long = { randomBelow(JITTER_MAX_SECS) },
    private val updateBase: () -> String? = ::base,
) {
    // The state file lives in internal storage. Every change to the schedule or the ready update
    // is written back to it through persist().
    private val stateFile: File = File(context.filesDir, STATE_FILE)
    private val current: String = BuildConfig.VERSION_NAME

    // All three values are in epoch seconds, taken from clock. They are volatile because the
    // scheduler thread writes them while other threads read them.
    @Volatile private var lastCheck: Long
    @Volatile private var nextCheck: Long = 0
    @Volatile private var ready: ReadyUpdate? = null

    // Guards apply() so that at most one download and install runs at a time.
    private val applying = AtomicBoolean(false)
    private val mutableReady = MutableStateFlow<ReadyUpdate?>(null)
    val readyUpdates: StateFlow<ReadyUpdate?> = mutableReady.asStateFlow()

    init {
        var restoredLast = 0L
        var restoredNext = 0L
        // A missing or corrupt state file lands in the catch block, so every restored value falls
        // back to zero or null.
        val restoredReady = try {
            val root = JSONObject(stateFile.readText())
            restoredLast = root.optLong("last_check", 0)
            restoredNext = root.optLong("next_check", 0)
            root.optJSONObject("ready")?.let { ready ->
                ReadyUpdate(
                    version = ready.optString("version"),
                    notes = ready.optString("notes"),
                    url = ready.optString("url"),
                )
            }
        } catch (_: Exception) {
            null
        }
        // A stored update is dropped unless it is still newer than the running build, so a
        // leftover entry disappears once that version is installed.
        val stored = restoredReady?.takeIf { isNewer(it.version, this.current) }
        lastCheck = restoredLast
        nextCheck = restoredNext
        ready = stored
        // With no stored next time, the next check comes one period plus jitter after the last
        // check, or 30 seconds from now on a first launch. For example, lastCheck 1000 gives 1600
        // plus 0 to 3599.
        if (nextCheck <= 0) {
            nextCheck = if (lastCheck > 0) {
                lastCheck + CHECK_PERIOD_SECS + jitter()
            } else {
                clock() + FIRST_CHECK_DELAY_MS / 1000
            }
        }
        mutableReady.value = ready
        persist()
    }

    private var localeProvider: (() -> String)? = null
    private val scheduleLock = Any()
    // The single worker is a daemon thread at minimum priority, so it never keeps the process
    // alive. Cancelled tasks are removed from the queue instead of waiting there until their delay
    // runs out.
    private val scheduler = ScheduledThreadPoolExecutor(1, ThreadFactory { run ->
        Thread(run, "solsalix-update-check").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }).apply {
        removeOnCancelPolicy = true
    }
    private var scheduled: ScheduledFuture<*>? = null

    fun ready(): ReadyUpdate? = ready

    fun lastCheck(): Long = lastCheck

    internal fun nextCheck(): Long = nextCheck

    // Only the first call takes effect, and its locale provider is used by every later check.
    fun start(locale: () -> String) {
        synchronized(scheduleLock) {
            if (this.localeProvider != null) return
            this.localeProvider = locale
            scheduleNextLocked()
        }
    }

    fun reconsiderDue() {
        synchronized(scheduleLock) {
            if (localeProvider != null) scheduleNextLocked()
        }
    }

    // This only pulls the next check forward, never back. A check due 2000 seconds from now
    // becomes due in 30 seconds, while one already due within 30 seconds stays as it is.
    fun launchOpened() {
        synchronized(scheduleLock) {
            nextCheck = minOf(nextCheck, clock() + FIRST_CHECK_DELAY_MS / 1000)
            persist()
            if (localeProvider != null) scheduleNextLocked()
        }
    }

    private fun scheduleNextLocked() {
        // cancel(false) does not interrupt a check that is already running. A past-due time gives
        // a delay of zero.
        scheduled?.cancel(false)
        val delay = maxOf(0L, nextCheck - clock())
        scheduled = scheduler.schedule(Runnable {
            try {
                checkIfDue(localeProvider?.invoke().orEmpty())
            } finally {
                synchronized(scheduleLock) {
                    scheduleNextLocked()
                }
            }
        }, delay, TimeUnit.SECONDS)
    }

    /** The cheap check: if the scheduled time has come - we will look at the remote release JSON. */
    @Synchronized
    internal fun checkIfDue(locale: String): Boolean {
        // Returns false when it is not yet time to check, and true once a check has been
        // attempted.
        val now = clock()
        if (now < nextCheck) return false
        val base = updateBase()
        // Before any network access, the next check is set one minute ahead and persisted. A
        // failed or interrupted request is therefore retried in 60 seconds. Only a successful
        // parse moves the check out by the full period plus jitter.
        nextCheck = base?.let { now + RETRY_SECS } ?: (now + CHECK_PERIOD_SECS + jitter())
        persist()
        if (base == null) return true
        try {
            val body = httpText("$base${plainLang(locale)}.json?v=$current")
            val json = JSONObject(body)
            val version = json.optString("version")
            val url = json.optJSONObject("platforms")
                ?.optJSONObject(TARGET)
                ?.optString("url").orEmpty()
            // An update is accepted only if it is strictly newer and its download URL sits under
            // /releases/ on the same origin as the update base. Otherwise the ready update is
            // cleared.
            val found = if (isNewer(version, current) && url.startsWith("${origin(base)}/releases/")) {
                ReadyUpdate(version, json.optString("notes"), url)
            } else null
            ready = found
            mutableReady.value = found
            lastCheck = now
            nextCheck = now + CHECK_PERIOD_SECS + jitter()
        } catch (_: Exception) {
        }
        persist()
        return true
    }

    fun apply(): Boolean {
        // A concurrent call returns false at once instead of starting a second download.
        if (!applying.compareAndSet(false, true)) return false
        return try {
            applyInner()
        } catch (_: Exception) {
            false
        } finally {
            applying.set(false)
        }
    }

    private fun applyInner(): Boolean {
        val found = ready ?: return false
        // Any exception here, including one from FileProvider or startActivity, makes apply()
        // return false. The method blocks for network I/O and for the sleeps between attempts.
        val base = updateBase() ?: return false
        val expected = expectedSha256(origin(base), found.version) ?: return false
        val dir = File(context.cacheDir, "update")
        dir.mkdirs()
        // Earlier downloads are removed first, so the cache directory holds at most the current
        // candidate.
        dir.listFiles()?.forEach { it.delete() }
        val target = File(dir, "SOLSALIX_${found.version}.apk")
        repeat(DOWNLOAD_ATTEMPTS) { attempt ->
            if (download(found.url, target) && sha256(target) == expected) {
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    target,
                )
                context.startActivity(
                    Intent(Intent.ACTION_INSTALL_PACKAGE)
                        .setData(uri)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
                return true
            }
            target.delete()
            if (attempt + 1 < DOWNLOAD_ATTEMPTS) {
                // A randomised backoff between attempts: 500 ms plus up to 1 s after the first
                // failure, and 500 ms plus up to 2 s after the second. There is no sleep after the
                // last attempt.
                Thread.sleep(500 + randomBelow(1000L shl attempt))
            }
        }
        return false
    }

    private fun expectedSha256(origin: String, version: String): String? {
        val text = httpText("$origin/version.json")
        val targets = JSONObject(text)
            .optJSONObject("platforms")
            ?.optJSONObject("android")
            ?.optJSONArray("targets")
            ?: return null
        // The first target that matches both the platform and the version decides the result. A
        // digest whose length is not 64 counts as no digest.
        for (index in 0 until targets.length()) {
            val target = targets.getJSONObject(index)
            if (target.optString("") == TARGET && target.optString("version") == version) {
                return target.optString("sha256").takeIf { it.length == 64 }
            }
        }
        return null
    }

    private fun persist() {
        try {
            val value = JSONObject()
                .put("last_check", lastCheck)
                .put("next_check", nextCheck)
            ready?.let { ready ->
                value.put("ready", JSONObject()
                    .put("version", ready.version)
                    .put("notes", ready.notes)
                    .put("url", ready.url))
            }
            // The state is written to a temporary file first and then renamed over the real one,
            // so the file is not rewritten in place. Failures are ignored.
            val temporary = File(stateFile.parentFile, "$STATE_FILE.tmp")
            temporary.writeText(value.toString())
            temporary.renameTo(stateFile)
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * The periods are in seconds. FIRST_CHECK_DELAY_MS is in milliseconds and is divided by
         * 1000 wherever it is compared with the seconds clock.
         */
        const val CHECK_PERIOD_SECS = 600L
        const val RETRY_SECS = 60L
        const val FIRST_CHECK_DELAY_MS = 30_000L
        const val JITTER_MAX_SECS = 3600L
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 30_000
        private const val DOWNLOAD_ATTEMPTS = 3
        private const val STATE_FILE = "update_check.json"
        private const val TARGET = "android-arm64-apk"

        fun versionIsPlain(value: String): Boolean {
            val parts = value.split(*charArrayOf())
            return value.length <= 32 &&
                parts.size == 3 &&
                parts.all { part -> part.isNotEmpty() && part.all { it in '0'..'9' } }
        }

        /** Semver comparison: both versions must be plain three-part numbers. */
        fun isNewer(candidate: String, current: String): Boolean {
            // Each part is compared as a number, from the first part to the last. Candidate parts
            // 1,2,10 against current parts 1,2,9 differ first at the third part, and 10 > 9 gives
            // true. Equal versions give false.
            if (!versionIsPlain(candidate) || !versionIsPlain(current)) return false
            val remote = candidate.split(*charArrayOf()).map { it.toLong() }
            val local = current.split(*charArrayOf()).map { it.toLong() }
            for (index in 0..2) {
                if (remote[index] != local[index]) return remote[index] > local[index]
            }
            return false
        }

        fun plainLang(locale: String): String =
            if (locale in setOf("", "", "", "", "", "")) locale else ""

        /** A non-negative random value below the specified bound. */
        fun randomBelow(limit: Long): Long =
            if (limit > 0) SecureRandom().nextLong().and(Long.MAX_VALUE) % limit else 0

        fun nowSecs(): Long = System.currentTimeMillis() / 1000

        private fun base(): String? {
            val value = ""
            return value.ifEmpty { "https://updates.example/update/" }
        }

        private fun origin(base: String): String {
            val url = URL(base)
            return if (url.port == -1) "${url.protocol}://${url.host}" else "${url.protocol}://${url.host}:${url.port}"
        }

        private fun open(url: String): HttpURLConnection =
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                useCaches = false
            }

        private fun httpText(url: String): String {
            val connection = open(url)
            try {
                // A non-200 status throws, and callers turn that into an aborted attempt. The
                // connection is always disconnected.
                if (connection.responseCode != 200) error(connection.responseCode)
                return connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }

        private fun download(url: String, to: File): Boolean {
            val connection = open(url)
            try {
                val ok = try {
                    if (connection.responseCode != 200) return false
                    // The body goes to a .part file that is renamed only after a full copy. The
                    // result of that rename is the return value.
                    val part = File(to.parentFile, "${to.name}.part")
                    connection.inputStream.use { input ->
                        part.outputStream().use { output -> input.copyTo(output) }
                    }
                    part.renameTo(to)
                } catch (_: Exception) {
                    false
                }
                return ok
            } finally {
                connection.disconnect()
            }
        }

        private fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                // The file is hashed in 64 KiB chunks, so the whole APK is never held in memory. A
                // read of -1 marks the end of the stream.
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "".format(it) }
        }
    }
}
