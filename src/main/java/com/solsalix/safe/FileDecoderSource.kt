/*
 * Serves random-access reads from a local file through one read-only handle opened when the object
 * is built.
 */
package com.solsalix.safe

import java.io.File
import java.io.RandomAccessFile

class FileDecoderSource(
    private val file: File,
) : DecoderSource {
    private val handle = RandomAccessFile(file, "r")

    override val size: ULong = file.length().toULong()

    override fun readAt(offset: ULong, count: Int): ByteArray {
        handle.seek(offset.toLong())
        val output = ByteArray(count)
        // Throws EOFException instead of returning a short array when fewer than count bytes
        // remain.
        handle.readFully(output)
        return output
    }

    override fun close() {
        runCatching { handle.close() }
    }
}
