/*
 * Shows an "API Key" placeholder only while the shared key state holds an empty string.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.textSub
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class ApiKeyHint(
    private val llmApiKey: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    fun Content(inner: @Composable () -> Unit) {
        if(llmApiKey.value.isEmpty()) {
            Text("API Key", color = textSub, fontSize = 14.sp)
        }
        // Inner content is always composed, following the hint when it is shown.
        inner()
    }
}
