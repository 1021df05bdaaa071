/*
 * Shows the new-password placeholder, which mentions a six-character minimum, only while
 * newPassword is empty, then calls inner() unconditionally to draw the wrapped content.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.textSub
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun SettingsAccountNewPasswordHint(
    newPassword: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    if (newPassword.value.isEmpty()) Text("输入新密码（至少 6 位）", color = textSub, fontSize = 14.sp)
    inner()
}
