/*
 * Decoration for the recipient field, using the same pattern as the amount field: a hint is shown
 * only while the ID text is empty, then the field.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.textSub
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** 收款方输入框的装饰：输入为空时显示占位文字，再绘制输入框本身。 */
internal class TransferToIdPlaceholder(private val toId: MutableState<String>) {
    @Composable operator fun invoke(inner: @Composable () -> Unit) {
        // Only an empty string shows the hint; a single space counts as input and hides it.
        if (toId.value.isEmpty()) Text("输入 ID 或扫对方收款码", color = textSub, fontSize = 15.sp)
        inner()
    }
}
