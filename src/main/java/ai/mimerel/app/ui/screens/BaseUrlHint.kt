/*
 * Shows a base URL placeholder with an example address only while the shared URL state is empty.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.textSub
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class BaseUrlHint(
    private val llmBaseUrl: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    fun Content(inner: @Composable () -> Unit) {
        // Reading the state here makes the hint follow URL edits.
        if(llmBaseUrl.value.isEmpty()) {
            Text("API Base URL，如 https://api.example.com/v1", color = textSub, fontSize = 14.sp)
        }
        inner()
    }
}
