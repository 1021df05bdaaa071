/*
 * Shows the user's in-progress speech text as a centered live-transcript row, in translucent sky
 * blue with a trailing ellipsis.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.skyBlue
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal class UserTextItem(
    private val userText: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Item() {
        // Reading userText.value here recomposes the row on each update, and an empty string still
        // shows the ellipsis.
        Text(
            userText.value + " …", Modifier.fillMaxWidth(),
            color = skyBlue.copy(alpha = 0.8f), fontSize = 13.sp,
            textAlign = TextAlign.Center, lineHeight = 16.sp
        )
    }
}
