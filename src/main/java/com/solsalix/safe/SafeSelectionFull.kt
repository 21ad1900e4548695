/*
 * Exception with no message or cause; its type alone signals a full selection.
 */
package com.solsalix.safe

class SafeSelectionFull : Exception()
