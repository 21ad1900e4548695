/*
 * Shows, in a row, the route's label, or t's text for "call.audio_devices" when route is null.
 */
package com.solsalix.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AudioRouteLabel(route: CallAudioRoute?, t: (String) -> String) {
    Text(route?.label ?: t("call.audio_devices"))
}
