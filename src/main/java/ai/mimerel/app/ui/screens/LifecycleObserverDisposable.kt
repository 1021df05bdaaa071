/*
 * Compose effect result that unregisters a lifecycle observer on disposal; with a null owner,
 * disposal does nothing.
 */
package ai.mimerel.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class LifecycleObserverDisposable(
    private val owner: androidx.lifecycle.LifecycleOwner?,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() { owner?.lifecycle?.removeObserver(observer) }
}
