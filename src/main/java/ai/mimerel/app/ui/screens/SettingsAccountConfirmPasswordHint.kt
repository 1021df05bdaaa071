package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.textSub
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun SettingsAccountConfirmPasswordHint(
    confirmPassword: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    // The hint shows only while the field is empty, and inner() is always called.
    if (confirmPassword.value.isEmpty()) Text("再次输入新密码", color = textSub, fontSize = 14.sp)
    inner()
}
