/*
 * A random-access, closeable byte source with a fixed size, read by offset.
 */
package com.solsalix.safe

interface DecoderSource : AutoCloseable {
    val size: ULong
    fun readAt(offset: ULong, count: Int): ByteArray
}
