// Stand-in for androidx.activity.compose's setContent (AAR, not served here): stores the content on the ComponentActivity, which renders it through Content().
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

fun ComponentActivity.setContent(content: @Composable () -> Unit) = setComposeContent(content)
