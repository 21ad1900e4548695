/*
 * Holds an optional Boolean-returning callback that is unset by default.
 */
package com.solsalix.safe

class SafeBackStep { var inside: (() -> Boolean)? = null }
