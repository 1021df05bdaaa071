/*
 * Clears both the sending and streaming flags, so the screen leaves its in-progress state.
 */
package ai.mimerel.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 结束流式：复位发送与流式状态。
 */
internal suspend fun endStreaming(sending: MutableState<Boolean>, streaming: MutableState<Boolean>) {
    sending.value = false
    streaming.value = false
}
