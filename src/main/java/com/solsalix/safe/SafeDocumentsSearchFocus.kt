package com.solsalix.safe

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Route keyboard focus to the revealed search box. A no-op while the search is collapsed.
 */
internal suspend fun requestSearchFocus(searchFocus: FocusRequester, searchOpen: MutableState<Boolean>) { if (isSearchOpen(searchOpen)) searchFocus.requestFocus() }
