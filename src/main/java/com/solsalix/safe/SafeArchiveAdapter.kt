/*
 * Writes an archive into a chosen directory through the Storage Access Framework under a temporary
 * name, then publishes it by renaming. Reads, writes, seeks and fsync act directly on the
 * descriptor that create opens. Then commit renames the file to its final name, or abort deletes
 * it. The closed and completed flags let commit succeed once on an open stream and stop abort from
 * deleting a published or released file.
 */
package com.solsalix.safe

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.system.Os
import android.system.OsConstants
import java.util.UUID
import uniffi.solsalix_ffi.SafeArchivePort

class SafeArchiveAdapter private constructor(
    private val context: Context,
    private var uri: Uri,
    private val descriptor: ParcelFileDescriptor,
    private val finalName: String,
) : SafeArchivePort, AutoCloseable {
    private var closed = false
    private var completed = false

    override fun read(maximum: UInt): ByteArray {
        // Returns at most maximum bytes, capped at 64 KiB, as a copy trimmed to the count actually
        // read, so it is empty at end of file.
        require(maximum <= 65536u)
        val output = ByteArray(maximum.toInt())
        val produced = Os.read(descriptor.fileDescriptor, output, 0, maximum.toInt())
        return output.copyOf(produced)
    }

    override fun write(bytes: ByteArray) {
        require(bytes.size <= 65536)
        var offset = 0
        // Os.write may take only part of the buffer, so the loop resumes at the new offset; a zero
        // count fails instead of looping forever.
        while (offset < bytes.size) {
            val written = Os.write(
                descriptor.fileDescriptor,
                bytes,
                offset,
                bytes.size - offset,
            )
            check(written > 0)
            offset += written
        }
    }

    override fun seek(offset: Long, origin: UByte): ULong {
        // Origins 0, 1 and 2 map to SEEK_SET, SEEK_CUR and SEEK_END, and the result is the new
        // absolute position.
        val mode = when (origin.toInt()) {
            0 -> OsConstants.SEEK_SET
            1 -> OsConstants.SEEK_CUR
            2 -> OsConstants.SEEK_END
            else -> error("Invalid seek")
        }
        return Os.lseek(
            descriptor.fileDescriptor,
            offset,
            mode,
        ).toULong()
    }

    override fun durableFlush() {
        Os.fsync(descriptor.fileDescriptor)
    }

    override fun commit() {
        check(!closed && !completed)
        val renamed = DocumentsContract.renameDocument(
            context.contentResolver,
            uri,
            finalName,
        ) ?: error("Archive publication failed")
        // Renaming can yield a new URI, so the stored one follows the published document.
        uri = renamed
        completed = true
    }

    override fun abort() {
        if (completed || closed) return
        runCatching {
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        }
        close()
    }

    override fun close() {
        releaseStream()
    }

    override fun releaseStream() {
        if (!closed) {
            closed = true
            runCatching { descriptor.close() }
        }
    }

    companion object {
        fun create(context: Context, selectedDirectory: Uri): SafeArchiveAdapter {
            val finalName =
                "SOLSALIX-${System.currentTimeMillis()}-${UUID.randomUUID()}.emsafe"
            val uri = DocumentsContract.createDocument(
                context.contentResolver,
                selectedDirectory,
                "application/octet-stream",
                finalName + ".incomplete",
            ) ?: error("Archive creation failed")
            return try {
                val descriptor = context.contentResolver.openFileDescriptor(
                    uri,
                    "rw",
                ) ?: error("Archive unavailable")
                SafeArchiveAdapter(
                    context,
                    uri,
                    descriptor,
                    finalName,
                )
            } catch (exception: Exception) {
                // A document that cannot be opened is removed, so no empty .incomplete file is
                // left behind.
                DocumentsContract.deleteDocument(context.contentResolver, uri)
                throw exception
            }
        }
    }
}
