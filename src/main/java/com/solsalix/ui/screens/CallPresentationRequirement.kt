package com.solsalix.ui.screens

/** Requirements for presenting a call. */
enum class CallPresentationRequirement {
    NOTIFICATIONS,

    CHANNEL,

    FULL_SCREEN,
}
