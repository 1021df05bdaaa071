/*
 * Frees the MediaPlayer when its Compose effect is disposed, swallowing any exception from
 * release.
 */
package ai.mimerel.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

internal class CreateScreenVoiceStepDisposable(
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { player.release() }
    }
}
