package ai.mimerel.app.ui.theme

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** "重试"按钮标签 */
val RetryLabel: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("重试", fontSize = 15.sp, fontWeight = FontWeight.Bold)
}
