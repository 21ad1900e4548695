package com.solsalix.ui

import com.solsalix.safe.SafeChosen
import java.io.File
import java.io.FileOutputStream

// Write the chosen item to its export file.
internal suspend fun writeSafeFile(out: File, chosen: SafeChosen) =
    FileOutputStream(out).use { stream ->
        chosen.write(stream)
        // Flush the written bytes to disk before the stream is closed.
        stream.fd.sync()
    }
