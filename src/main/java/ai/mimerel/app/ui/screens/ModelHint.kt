/*
 * Shows a model name placeholder with an example only while the shared model state is empty.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.textSub
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class ModelHint(
    private val llmModel: androidx.compose.runtime.MutableState<String>
) {
    @Composable
    fun Content(inner: @Composable () -> Unit) {
        if(llmModel.value.isEmpty()) {
            Text("模型名称，如 gpt-4o-mini", color = textSub, fontSize = 14.sp)
        }
        // Inner content is composed whether or not the hint is shown.
        inner()
    }
}
