package com.solsalix.ui.components

/** Where a brand logo is drawn: the main screen's large field or the menu's small one. */
enum class BrandPlace { MAIN, MENU }
