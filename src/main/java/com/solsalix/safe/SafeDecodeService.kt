package com.solsalix.safe

/**
 * 48 MiB: 48 × 1024 × 1024 = 50,331,648 bytes.
 */
internal const val MAX_STRIP_BYTES = 48 * 1024 * 1024
