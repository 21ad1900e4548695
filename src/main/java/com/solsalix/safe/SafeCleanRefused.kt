package com.solsalix.safe

/** The cleaner refused to strip a file. */
class SafeCleanRefused(val code: String) : Exception(code)
