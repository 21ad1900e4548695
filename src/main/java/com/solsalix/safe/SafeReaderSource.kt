/*
 * Adapts a SafeReader to DecoderSource: each read goes through the runtime inside runBlocking, so
 * the calling thread blocks until the bytes arrive.
 */
package com.solsalix.safe

import kotlinx.coroutines.runBlocking
import uniffi.solsalix_ffi.SafeReader

class SafeReaderSource internal constructor(
  private val runtime: SafeRuntime,
  private val reader: SafeReader,
  override val size: ULong,
) : DecoderSource {
  override fun readAt(offset: ULong, count: Int): ByteArray = runBlocking {
    runtime.read(reader, offset, count.toUInt())
  }

  /**
   * Closing closes the wrapped reader; the runtime is left as it is.
   */
  override fun close() = reader.close()
}
