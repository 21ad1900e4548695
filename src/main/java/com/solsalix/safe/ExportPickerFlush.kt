package com.solsalix.safe

import java.io.OutputStream

// Flushes the export stream.
suspend fun flushExport(output: OutputStream) = output.flush()
