/*
 * Resets the sending flag and shows a short retry toast after speech recognition fails.
 */
package ai.mimerel.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * 语音识别失败时统一处理：复位 sending 标志 + Toast 提示用户重试。
 */
internal fun reportVoiceFailure(
    context: Context,
    sending: MutableState<Boolean>,
) {
    sending.value = false
    Toast.makeText(context, "语音识别失败，请重试", Toast.LENGTH_SHORT).show()
}
