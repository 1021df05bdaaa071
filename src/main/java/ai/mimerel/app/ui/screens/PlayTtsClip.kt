package ai.mimerel.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * 播放指定消息的 TTS 音频 clip：reset → setDataSource → setOnCompletionListener → prepare → start。
 *
 * 包在 runCatching 里，播放失败时静默忽略。
 *
 * @param ttsPlayer 复用的 MediaPlayer
 * @param file      要播放的 TTS 音频文件
 * @param i         即将播放的消息索引，开始播放后写入 playingIdx
 * @param playingIdx 当前播放索引，completion 时复位为 -1
 */
internal fun playTtsClip(
    ttsPlayer: MediaPlayer,
    file: File,
    i: Int,
    playingIdx: MutableState<Int>,
) {
    runCatching {
        // reset returns the shared player to idle so setDataSource is accepted after an earlier
        // clip.
        ttsPlayer.reset()
        ttsPlayer.setDataSource(file.absolutePath)
        ttsPlayer.setOnCompletionListener { playingIdx.value = -1 }
        ttsPlayer.prepare(); ttsPlayer.start()
        // Set only after start succeeds; any earlier failure leaves playingIdx unchanged.
        playingIdx.value = i
    }
}
