package com.solsalix.safe

import java.io.OutputStream

// Closes the export stream, capturing any failure in the result.
fun closeExport(output: OutputStream): Result<Unit> = runCatching { output.close() }
