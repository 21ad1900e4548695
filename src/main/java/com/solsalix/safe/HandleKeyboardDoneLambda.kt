package com.solsalix.safe

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeDetails

/**
 * Binds the search screen's state holders to handleKeyboardDone, so one instance can serve as a
 * KeyboardActionScope-to-Unit keyboard action. keyboardController and runtime may be null and are
 * passed on as they are.
 */
private class HandleKeyboardDoneLambda(
    val keyboardController: SoftwareKeyboardController?,
    val query: MutableState<String>,
    val error: MutableState<String?>,
    val runtime: SafeRuntime?,
    val isLoading: MutableState<Boolean>,
    val selected: MutableState<Boolean>,
    val details: MutableState<SafeDetails?>,
    val showDialog: MutableState<Boolean>,
    val target: MutableState<SafeTarget?>,
    val scope: CoroutineScope,
    val pending: MutableState<PendingOperation?>,
    val progress: MutableState<OperationProgress?>,
    val message: MutableState<String?>,
) : Function1<KeyboardActionScope, Unit> {
    /**
     * The action scope goes last. Several arguments share a type, so reordering them would still
     * compile but wire the wrong state.
     */
    override fun invoke(action: KeyboardActionScope) = handleKeyboardDone(
        keyboardController,
        query,
        error,
        runtime,
        isLoading,
        selected,
        details,
        showDialog,
        target,
        scope,
        pending,
        progress,
        message,
        action,
    )
}
