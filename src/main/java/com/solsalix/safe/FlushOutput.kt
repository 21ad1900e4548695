/*
 * Flushes a stream's buffered bytes, and any exception propagates to the caller.
 */
package com.solsalix.safe

import java.io.OutputStream

internal fun flushOutput(output: OutputStream) {
    output.flush()
}
