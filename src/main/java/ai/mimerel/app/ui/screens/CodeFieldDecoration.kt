/*
 * Decorates the verification-code text field with a grey placeholder hint that shows only while no
 * code has been typed.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.textSub
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable internal fun CodeFieldDecoration(rbCode: MutableState<String>, inner: @Composable () -> Unit) {
    if (rbCode.value.isEmpty()) {
        Text(
            "6 位验证码",
            color = textSub,
            fontSize = 14.sp
        )
    }
    // Drawn in every case, so the real field stays beneath the hint.
    inner()
}
