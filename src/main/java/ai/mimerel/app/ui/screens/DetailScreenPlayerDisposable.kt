/*
 * Releases the MediaPlayer on Compose effect disposal; exceptions from release are not caught.
 */
package ai.mimerel.app.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

internal class DetailScreenPlayerDisposable(
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
