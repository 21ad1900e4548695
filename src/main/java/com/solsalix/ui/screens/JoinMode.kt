/*
 * Declares the two join modes, Group and Channel, as an internal enum.
 */
package com.solsalix.ui.screens

internal enum class JoinMode {
    Group,
    Channel,
}
