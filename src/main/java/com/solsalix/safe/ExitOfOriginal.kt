package com.solsalix.safe

import androidx.compose.runtime.MutableState
import java.io.OutputStream
import uniffi.solsalix_ffi.SafeDetails

/**
 * Writes the original document of [details] to [stream], reporting progress
 * through [progress].
 */
suspend fun exitOfOriginal(
    details: SafeDetails,
    runtime: SafeRuntime,
    progress: MutableState<ULong?>,
    stream: OutputStream,
) = writeOriginal(runtime, progress, details, stream)
