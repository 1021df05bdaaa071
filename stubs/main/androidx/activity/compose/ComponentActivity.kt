// Stand-in for androidx.activity:activity-compose's setContent: hosts the composition in
// Compose Desktop's offscreen ImageComposeScene instead of an Android ComposeView. The activity's content view
// is a plain android.view.View (what LocalView gives, e.g. for keepScreenOn); LocalConfiguration is the
// activity's resources.configuration.
@file:JvmName("ComponentActivityKt")
package androidx.activity.compose

import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.savedstate.compose.LocalSavedStateRegistryOwner
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File
import kotlin.coroutines.CoroutineContext

fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    val host = composeHost ?: ComposeHost(this).also { composeHost = it }
    host.setContent(content)
}

/** Offscreen host of one activity's composition: render to an image/PNG, send clicks, find nodes. */
@OptIn(ExperimentalComposeUiApi::class)
class ComposeHost(
    val activity: ComponentActivity,
    val widthPx: Int = defaultWidthPx,
    val heightPx: Int = defaultHeightPx,
    val density: Float = defaultDensity,
    coroutineContext: CoroutineContext = Dispatchers.Main,
) {
    val scene = ImageComposeScene(widthPx, heightPx, Density(density), coroutineContext)

    /** The activity's content view (in place of a ComposeView); LocalView. */
    val view: View = View(activity).also { activity.setContentView(it) }
    private var frameTimeNanos = 0L

    fun setContent(content: @Composable () -> Unit) {
        scene.setContent {
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalView provides view,
                LocalConfiguration provides activity.resources.configuration,
                LocalLifecycleOwner provides activity,
                LocalViewModelStoreOwner provides activity,
                LocalSavedStateRegistryOwner provides activity,
                LocalNavigationEventDispatcherOwner provides activity,
            ) { content() }
        }
    }

    /** Renders one frame; each call advances the frame clock by [advanceMs] (animations need frames). */
    fun render(advanceMs: Long = 16): Image {
        frameTimeNanos += advanceMs * 1_000_000L
        return scene.render(frameTimeNanos)
    }

    fun renderToPng(file: File): File {
        val data = render().use { it.encodeToData(EncodedImageFormat.PNG) } ?: error("PNG encoding failed")
        file.parentFile?.mkdirs()
        file.writeBytes(data.bytes)
        return file
    }

    /** All semantics nodes (merged, like a user sees them). */
    fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

    fun texts(): List<String> = nodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
    }

    fun boundsOfText(text: String): Rect = nodes().first { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }.boundsInRoot

    /** A touch tap (press + release) at a point in pixels. */
    fun click(x: Float, y: Float) {
        val p = Offset(x, y)
        scene.sendPointerEvent(PointerEventType.Press, p, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, p, type = PointerType.Touch)
    }

    fun clickText(text: String) = boundsOfText(text).center.let { click(it.x, it.y) }

    /** Replaces the text of the field whose label/placeholder (Text) or current text (EditableText) is [label],
     *  through SemanticsActions.SetText, as Compose's performTextReplacement does. */
    fun typeText(label: String, value: String) {
        val all = nodes() + scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
        val node = all.firstOrNull { n ->
            SemanticsActions.SetText in n.config &&
                (n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
                    n.config.getOrNull(SemanticsProperties.EditableText)?.text == label)
        } ?: error("no text field labelled '$label'")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }

    /** System back: into the activity's NavigationEventDispatcher (BackHandler / NavHost), else finish(). */
    @Suppress("DEPRECATION")
    fun back() = activity.onBackPressed()

    fun close() = scene.close()

    companion object {
        var defaultWidthPx = 720
        var defaultHeightPx = 1280
        var defaultDensity = 2f
    }
}
