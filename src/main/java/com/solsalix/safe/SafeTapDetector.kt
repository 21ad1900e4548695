package com.solsalix.safe

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Taps are detected but handled with no action.
internal suspend fun PointerInputScope.detectSafeTaps() {
    // Suspends for as long as the pointer input scope stays active.
    detectTapGestures { }
}
