package com.solsalix.call

/** Тон прогресса исходящего звонка. */
enum class CallProgressTone {
    /**
     * Passed to setProgressTone, which also accepts null as a third case.
     */
    RINGBACK,
    BUSY,
}
