/*
 * Lets native code pull bytes from a content URI in chunks. The stream opens lazily on the first
 * read and is reused after that. Release or close ends it for good, and any later read fails the
 * check.
 */
package com.solsalix.safe

import android.content.Context
import android.net.Uri
import java.io.InputStream
import uniffi.solsalix_ffi.SafeSourcePort

class SafeSourceAdapter(
    private val context: Context,
    private val uri: Uri,
) : SafeSourcePort, AutoCloseable {
    private var input: InputStream? = null
    private var closed = false

    override fun read(maximum: UInt): ByteArray {
        check(!closed)
        // Chunks are capped at 64 KiB: 65536 passes, but 65537 throws.
        require(maximum <= 64u * 1024u)
        val stream =
            input
                ?: (
                    context.contentResolver.openInputStream(uri)
                        ?: error("Source unavailable")
                ).also { input = it }
        val buffer = ByteArray(maximum.toInt())
        val read = stream.read(buffer)
        // An empty array marks end of stream. A maximum of 0 also yields an empty array.
        return if (read < 0) {
            ByteArray(0)
        } else {
            // Trims the chunk to the bytes actually read, then wipes the scratch buffer.
            buffer.copyOf(read).also { buffer.fill(0) }
        }
    }

    override fun releaseStream() {
        closed = true
        // Errors on close are swallowed so release always finishes.
        input?.runCatching { close() }
        input = null
    }

    override fun close() = releaseStream()
}
