/*
 * Watches WebView navigation for the payment result URL and turns it into a phase value for the
 * screen.
 */
package ai.mimerel.app.ui.screens

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

class PayScreenWebViewClient(
    private val phase: MutableState<String>,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
        val u = req.url.toString()
        return if (u.contains("/api/pay/done")) {
            // Any result URL without ok=1 counts as cancel, and returning true keeps the WebView
            // from loading it.
            phase.value = if (u.contains("ok=1")) "done" else "cancel"
            true
        } else false
    }
}
