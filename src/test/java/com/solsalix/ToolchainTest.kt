/*
 * Checks that a composable of the app, set on a Robolectric activity, renders and reacts in a
 * Compose desktop test. The state flips on each click, so the selected check passes only if the
 * click reached the button and the button recomposed.
 */
package com.solsalix

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.solsalix.ui.components.CompactIconButton
import com.solsalix.ui.theme.SolsalixTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The toolchain: a Robolectric Activity hosts a composable of the app, rendered by Compose desktop. */
@RunWith(RobolectricTestRunner::class)
class ToolchainTest {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun activityRendersAppComposable() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The state is held outside setContent so that the click lambda and the selected flag read
        // and write one Compose state, which recomposes the button when it changes.
        var active by mutableStateOf(false)
        activity.setContent {
            SolsalixTheme { CompactIconButton("add", "Add", onClick = { active = !active }, selected = active) }
        }
        // Clicks and assertions go to the scene this block sets up, which shows the activity's
        // content through Content().
        runComposeUiTest {
            setContent { activity.Content() }
            onNodeWithContentDescription("Add").performClick()
            // The state starts false, so one click turns it true and the button shows as selected.
            onNodeWithContentDescription("Add").assertIsSelected()
        }
        // The activity, set up by Robolectric, runs under the app's package name.
        assertEquals("com.solsalix", activity.packageName)
    }
}
