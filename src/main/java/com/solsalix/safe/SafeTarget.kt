/*
 * Pairs a view-only permission flag with a suspending callback that receives the chosen items.
 */
package com.solsalix.safe

class SafeTarget(
    val viewOnlyAllowed: Boolean,
    val put: suspend (List<SafeChosen>) -> Unit,
)
