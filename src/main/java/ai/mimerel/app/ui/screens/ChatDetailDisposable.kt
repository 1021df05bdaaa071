/*
 * Disposes chat-detail audio resources by releasing the TTS MediaPlayer, then stopping the current
 * recorder if one is set.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.rtc.VoiceRecorder
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * ChatDetailScreen 的 DisposableEffect 清理：先 ttsPlayer.release()，
 * 再 micRecorder?.stop()，各自忽略异常。
 */
internal class ChatDetailDisposable(
    private val ttsPlayer: MediaPlayer,
    private val micRecorder: MutableState<VoiceRecorder?>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { ttsPlayer.release() }
        // Separate runCatching blocks let the recorder still stop if release throws, and a null
        // recorder is skipped.
        runCatching { micRecorder.value?.stop() }
    }
}
