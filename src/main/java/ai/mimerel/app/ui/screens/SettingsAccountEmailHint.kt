/*
 * Shows the new-email placeholder only while rbEmail is empty, then calls inner() unconditionally
 * so the wrapped content is always drawn.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.textSub
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun SettingsAccountEmailHint(
    rbEmail: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    if (rbEmail.value.isEmpty()) Text("新邮箱", color = textSub, fontSize = 14.sp)
    inner()
}
