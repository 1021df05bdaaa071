/*
 * Wraps the given content and first shows a hint text whenever the shared bio state is empty.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.textSub

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class MeScreenBioPlaceholder(
    private val bio: MutableState<String>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // Reading bio.value here means the hint comes and goes as the bio changes, while inner()
        // below runs either way.
        if (bio.value.isEmpty()) {
            Text("喜欢什么、在忙什么、想被怎样关心…", color = textSub, fontSize = 14.sp)
        }
        inner()
    }
}
