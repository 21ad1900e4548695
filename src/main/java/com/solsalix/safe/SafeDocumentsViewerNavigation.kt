package com.solsalix.safe

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solsalix.ui.theme.SolsalixTypo
import uniffi.solsalix_ffi.SafeDetails

/**
 * Prev/next across the shared set plus an "i/N" position, shown only when it has more than one
 * member: steps within [shareSet] from [viewingIndex], wrapping at the ends, and updates the
 * displayed document.
 */
@Composable
internal fun RowScope.ViewerNavigation(t: (String) -> String, shareSet: MutableState<List<SafeDetails>>, viewingIndex: MutableIntState, viewing: MutableState<SafeDetails?>) { if (shareSetOf(shareSet).size > 1) { val count = shareSetOf(shareSet).size; val previous = t("safe.previous_document"); val next = t("safe.next_document"); fun navigate(index: Int) { setViewingIndex(viewingIndex, (index + count) % count); setViewing(viewing, shareSetOf(shareSet)[viewingIndexOf(viewingIndex)]) }; Box(modifier = Modifier.size(32.dp).clickable { navigate(viewingIndexOf(viewingIndex) - 1) }.semantics { contentDescription = previous }.testTag("safe_view_previous"), contentAlignment = Alignment.Center) { Text("‹", fontSize = 20.sp) }; Text(text = "${viewingIndexOf(viewingIndex) + 1}/$count", modifier = Modifier.testTag("safe_view_position"), fontSize = SolsalixTypo.caption); Box(modifier = Modifier.size(32.dp).clickable { navigate(viewingIndexOf(viewingIndex) + 1) }.semantics { contentDescription = next }.testTag("safe_view_next"), contentAlignment = Alignment.Center) { Text("›", fontSize = 20.sp) } } }
