package ai.mimerel.app.ui.theme

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** "去开启"按钮标签 */
val EnableLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("去开启", fontSize = 15.sp)
}
