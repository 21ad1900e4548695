package uniffi.solsalix_ffi

/**
 * The texts of the clean-up screen, which runs without the core: title, full-wipe box, logo box,
 * button. Russian for "ru", English otherwise.
 */
fun androidCleanupTexts(language: String): List<String> =
    if (language == "ru") {
        listOf("Управление памятью", "Удалить все данные", "Удалить логотип", "Очистить")
    } else {
        listOf("Manage space", "Delete all data", "Remove the logo", "Clean up")
    }
