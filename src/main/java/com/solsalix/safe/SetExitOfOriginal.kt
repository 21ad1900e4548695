/*
 * Passes its arguments to writeOriginal, reordered as runtime, progress, details, stream, matching
 * exitOfOriginal's behaviour exactly.
 */
package com.solsalix.safe

import androidx.compose.runtime.MutableState
import java.io.OutputStream
import uniffi.solsalix_ffi.SafeDetails

suspend fun setExitOfOriginal(
    details: SafeDetails,
    runtime: SafeRuntime,
    progress: MutableState<ULong?>,
    stream: OutputStream,
) = writeOriginal(runtime, progress, details, stream)
