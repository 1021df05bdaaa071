/*
 * Renders one call transcript line as centered 13sp text, in sky blue when the line's mine flag is
 * set and white otherwise.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.skyBlue
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal class CallLineItem(
    private val lines: SnapshotStateList<CallLine>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must lie within lines, and reading the snapshot list here makes the item
        // recompose when that entry changes.
        val l = lines[index]
        Text(
            l.text, Modifier.fillMaxWidth(),
            color = if (l.mine) skyBlue else Color.White, fontSize = 13.sp,
            textAlign = TextAlign.Center, lineHeight = 16.sp
        )
    }
}
