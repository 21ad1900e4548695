package com.solsalix.ui

import android.content.Context
import android.content.Intent

import kotlin.jvm.internal.Ref

// Запускает внешнее действие и отмечает, что запуск прошёл.
internal fun launchNaborNaruzhu(context: Context, intent: Intent, ok: Ref.BooleanRef) {
    context.startActivity(intent)
    // Set only after startActivity returns; if it throws, ok stays false.
    ok.element = true
}
