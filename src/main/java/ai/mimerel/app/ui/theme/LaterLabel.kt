package ai.mimerel.app.ui.theme

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** "稍后再说"按钮标签 */
val LaterLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("稍后再说", fontSize = 15.sp)
}
