package com.solsalix.safe

/**
 * 120,000 ms is two minutes.
 */
private const val DOCUMENT_TIMEOUT_MS = 120_000L
