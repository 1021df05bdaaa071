// Stand-in for androidx.compose.ui:ui-android's AndroidView (Compose Desktop has none): the View is made
// with the activity's context, run through update after each recomposition, and added beside the
// activity's content view while it is in the composition, so it is attached to the window and can be
// found there (e.g. a WebView, whose loads Robolectric's ShadowWebView records). The offscreen scene
// keeps its place in the layout but does not draw it.
@file:JvmName("AndroidView_androidKt")
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val content = LocalView.current
    val view = remember { factory(context) }
    DisposableEffect(view) {
        (content.parent as ViewGroup).addView(view)
        onDispose { (view.parent as? ViewGroup)?.removeView(view) }
    }
    SideEffect { update(view) }
    Box(modifier)
}
