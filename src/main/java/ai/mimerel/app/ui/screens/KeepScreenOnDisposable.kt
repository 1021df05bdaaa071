/*
 * Turns the view's keep-screen-on flag off when the owning Compose effect is disposed.
 */
package ai.mimerel.app.ui.screens

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() { view.keepScreenOn = false }
}
