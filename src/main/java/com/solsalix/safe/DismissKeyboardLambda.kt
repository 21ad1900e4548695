package com.solsalix.safe

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import uniffi.solsalix_ffi.SafeDetails

/**
 * Has the same fields as HandleKeyboardDoneLambda but takes no argument, so it fits a plain
 * callback slot where no KeyboardActionScope is supplied.
 */
private class DismissKeyboardLambda(
    val keyboardController: SoftwareKeyboardController?,
    val query: MutableState<String>,
    val error: MutableState<String?>,
    val runtime: SafeRuntime?,
    val loading: MutableState<Boolean>,
    val selected: MutableState<Boolean>,
    val details: MutableState<SafeDetails?>,
    val showDialog: MutableState<Boolean>,
    val dialogTarget: MutableState<SafeTarget?>,
    val scope: CoroutineScope,
    val pending: MutableState<PendingOperation?>,
    val progress: MutableState<OperationProgress?>,
    val message: MutableState<String?>,
) : Function0<Unit> {
    /**
     * Argument order mirrors HandleKeyboardDoneLambda, apart from the missing action scope.
     */
    override fun invoke() = dismissKeyboard(
        keyboardController,
        query,
        error,
        runtime,
        loading,
        selected,
        details,
        showDialog,
        dialogTarget,
        scope,
        pending,
        progress,
        message,
    )
}
