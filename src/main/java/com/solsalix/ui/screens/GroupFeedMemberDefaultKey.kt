package com.solsalix.ui.screens

/**
 * Key function that always returns null, whatever the argument.
 */
object GroupFeedMemberDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
