/*
 * Closes a stream, returning any failure as a Result instead of throwing.
 */
package com.solsalix.safe

import java.io.OutputStream

internal fun closeOutput(output: OutputStream): Result<Unit> = runCatching {
    output.close()
}
