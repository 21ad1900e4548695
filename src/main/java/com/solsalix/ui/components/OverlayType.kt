/*
 * Three overlay kinds, visible only within this module.
 */
package com.solsalix.ui.components

internal enum class OverlayType { About, Legal, ConsentInfo }
