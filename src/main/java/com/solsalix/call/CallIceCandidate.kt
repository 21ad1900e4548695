/*
 * One ICE candidate with its media id and m-line index.
 */
package com.solsalix.call

data class CallIceCandidate(
    val mid: String,
    val mLineIndex: Int,
    val candidate: String,
)
