/*
 * Writes a cleaned view's bytes to a stream on the IO dispatcher, leaving flushing and closing to
 * callers.
 */
package com.solsalix.safe

import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exitOfCleanedView(stream: OutputStream, view: CleanedView) {
    withContext(Dispatchers.IO) {
        stream.write(view.bytes)
    }
}
