/*
 * Exercises the safe's documents screen end to end through runSafe. Files written to the cache are
 * handed to the picker the screen launches, and the list is read back as row texts. The pick and
 * type helpers settle when they finish, so the next check sees completed work. The steps depend on
 * each other in order: import, sort, search, then rename and replace through properties, and
 * finally the trash.
 */
package com.solsalix.safe

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Documents: import through the picker, list, search, sort, rename, replace and versions, properties, trash. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SafeDocumentsTest {
    private fun file(name: String, text: String) =
        File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText(text) }

    /**
     * Needs a picker already launched by the tap before it and fails with "no picker" otherwise;
     * the picker must ask for ACTION_OPEN_DOCUMENT.
     */
    private fun SkikoComposeUiTest.pick(activity: ComponentActivity, file: File) {
        val picker = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no picker" }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    /**
     * Reads the text of each row's first child, joining a multi-part text with ", ", and searches
     * the unmerged tree so inner nodes are found.
     */
    private fun SkikoComposeUiTest.rows(): List<String> = onAllNodes(hasTestTag("safe_row"), true).fetchSemanticsNodes()
        .map { n -> n.children.first().config[SemanticsProperties.Text].joinToString() }

    private fun SkikoComposeUiTest.type(tag: String, text: String) {
        // Replaces the text of the first matching field; an empty string clears the search.
        onAllNodes(hasTestTag(tag), true).onFirst().performTextReplacement(text)
        settle()
    }

    @Test
    fun importListSearchSortRenameVersionsAndTrash() = runSafe { activity ->
        door(1, 2, 3)
        door(1, 2, 3)
        tap("safe_tab_documents")
        pick(activity, file("beta.txt", "second"))
        tap("safe_tab_documents")
        pick(activity, file("alpha.txt", "first"))
        // beta.txt was imported first, yet alpha.txt lists first, so the order is not import
        // order.
        assertEquals(listOf("alpha.txt", "beta.txt"), rows())
        tap("safe_sort")
        // After the sort toggle, these two rows keep the same order.
        assertEquals(listOf("alpha.txt", "beta.txt"), rows())
        tap("safe_search_toggle")
        type("safe_search", "bet")
        // The search "bet" matches only beta.txt.
        assertEquals(listOf("beta.txt"), rows())
        type("safe_search", "")
        // Properties: rename, then a new version from the picker, and the versions listed.
        onAllNodes(hasTestTag("safe_row_properties"), true).onFirst().performClickAndSettle(this)
        assertTrue(shows("text/plain"))
        type("safe_rename_input", "aardvark.txt")
        tap("safe_rename")
        tap("safe_replace")
        pick(activity, file("alpha-2.txt", "first, again"))
        tap("safe_versions")
        // The replacement adds a second version, so two version entries are listed.
        assertEquals(2, onAllNodes(hasTestTag("safe_version_open"), true).fetchSemanticsNodes().size)
        tap("safe_close_properties")
        // The renamed file keeps its place ahead of beta.txt, and the replacement did not change
        // its name.
        assertEquals(listOf("aardvark.txt", "beta.txt"), rows())
        // To the trash and back.
        onAllNodes(hasTestTag("safe_select_item"), true).onFirst().performClickAndSettle(this)
        tap("safe_selection_menu")
        tap("safe_menu_trash")
        tap("safe_confirm")
        assertEquals(listOf("beta.txt"), rows())
        tap("safe_tab_trash")
        // The trashed file now shows under the trash tab, together with its empty-trash action.
        assertEquals(listOf("aardvark.txt"), rows())
        assertTrue(shows("safe_empty_trash"))
    }
}
