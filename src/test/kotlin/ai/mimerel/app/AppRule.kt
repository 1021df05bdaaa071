package ai.mimerel.app

import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.host.GatewayStandIn
import ai.mimerel.app.ui.screens.ChatStore
import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.auth.AuthAccounts
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.net.URL
import java.time.Duration

/** Starts the gateway stand-in and MainActivity under Robolectric, and drives the offscreen Compose screen like a user. */
class AppRule : ExternalResource() {
    val gateway = GatewayStandIn()
    lateinit var activity: MainActivity
    val host: ComposeHost get() = activity.composeHost!!
    private val looper get() = shadowOf(Looper.getMainLooper())

    override fun before() {
        gateway.start()
        // The app's singletons outlive one test in Robolectric's sandbox: start each test signed out with empty stores.
        AuthAccounts.clear()
        AuthStore.setMember("free", 0)
        ChatStore.histories.clear(); ChatStore.unread.clear(); ChatStore.cares.clear()
        listOf("dir", "file", "careFile").forEach {
            ChatStore::class.java.getDeclaredField(it).apply { isAccessible = true }.set(ChatStore, null)
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("api", Context.MODE_PRIVATE)
            .edit().putString("gateway_url", gateway.url).commit()
    }

    private var controller: org.robolectric.android.controller.ActivityController<MainActivity>? = null

    /** Ends the activity (its offscreen scene is closed with it) and the gateway. */
    override fun after() {
        try { controller?.pause()?.stop()?.destroy() } catch (_: Exception) {}
        gateway.stop()
    }

    fun start(): AppRule {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller!!.get()
        settle()
        return this
    }

    /** A few frames with the main looper idled between them. */
    fun settle() = repeat(3) { looper.idle(); host.render().close(); looper.idle() }

    /** When set (the device), the clocks advance no faster than real time, so the network and the gateway
     *  stand-in get the same time as the app. */
    var realTime = false

    /** Advances Robolectric's clock and the frame clock together, in frames of 16 ms. */
    fun advance(ms: Long): AppRule {
        val end = System.currentTimeMillis() + ms
        var left = ms
        while (left > 0) {
            val step = minOf(16L, left)
            left -= step
            looper.idleFor(Duration.ofMillis(step))
            host.render(step).close()
            if (realTime) Thread.sleep(((end - left) - System.currentTimeMillis()).coerceAtLeast(0))
        }
        return this
    }

    fun texts(): List<String> = host.texts()

    /** MainActivity's NavController, found through the lifecycle observer it adds to the activity (for routes
     *  whose entry buttons are on screens that are still placeholders). */
    val nav: NavController get() {
        val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }.get(activity.lifecycle)
        var nav: NavController? = null
        observers.javaClass.getMethod("forEachReversed", Function1::class.java).invoke(observers, { e: Map.Entry<*, *> ->
            val impl = e.key!!.javaClass.declaredFields.firstOrNull { it.type.simpleName == "NavControllerImpl" }?.apply { isAccessible = true }?.get(e.key)
            if (impl != null) nav = impl.javaClass.getDeclaredField("navController").apply { isAccessible = true }.get(impl) as NavController
        })
        return nav!!
    }

    /** Advances the clocks (and lets the network work in real time) until [text] is shown. */
    fun waitFor(text: String, timeoutMs: Long = 20000): AppRule {
        val end = System.currentTimeMillis() + timeoutMs
        while (text !in texts()) {
            check(System.currentTimeMillis() < end) { "'$text' not shown in ${texts()}" }
            Thread.sleep(10)
            advance(32)
        }
        return this
    }

    /** Advances the clocks until [cond] holds, like waitFor. */
    fun until(timeoutMs: Long = 20000, cond: () -> Boolean): AppRule {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) { check(System.currentTimeMillis() < end) { "condition not met; shown: ${texts()}" }; Thread.sleep(10); advance(32) }
        return this
    }

    fun tap(text: String) { host.clickText(text); settle(); advance(800) }
    /** A touch held ~600 ms on the node showing [text] (a long press), then let go. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun longPress(text: String) {
        val p = host.boundsOfText(text).center
        host.scene.sendPointerEvent(PointerEventType.Press, p, type = PointerType.Touch)
        advance(600)
        host.scene.sendPointerEvent(PointerEventType.Release, p, type = PointerType.Touch)
        settle()
    }
    /** Taps the node described as [desc] (an icon without text). */
    fun tapDesc(desc: String) = host.nodes().first { desc in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        .boundsInRoot.center.let { tapAt(it.x, it.y) }
    /** Taps the point ([x], [y]) of the screen, in pixels. */
    fun tapAt(x: Float, y: Float) { host.click(x, y); settle(); advance(800) }
    /** A finger dragging from [fromY] to [toY] (px) in the middle of the screen, held still before it lifts (no fling). */
    @OptIn(ExperimentalComposeUiApi::class)
    fun drag(fromY: Float, toY: Float) {
        var t = 0L
        fun send(type: PointerEventType, y: Float) =
            host.scene.sendPointerEvent(type, Offset(host.widthPx / 2f, y), timeMillis = t, type = PointerType.Touch)
        send(PointerEventType.Press, fromY)
        for (i in 1..20) { t += 16; advance(16); send(PointerEventType.Move, fromY + (toY - fromY) * i / 20) }
        t += 100; send(PointerEventType.Release, toY)
        settle(); advance(800)
    }
    /** Scrolls (animated) the vertical scrollable container that holds [text] until the text's bottom is on screen. */
    fun scrollTo(text: String) {
        var node: SemanticsNode? = host.scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
            .first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        val bottom = node!!.positionInRoot.y + node.size.height
        while (node != null && SemanticsProperties.VerticalScrollAxisRange !in node.config) node = node.parent
        node!!.config[SemanticsActions.ScrollBy].action!!(0f, bottom - node.boundsInRoot.bottom)
        settle(); advance(500)
    }
    /** Feeds Robolectric's microphone (what AudioRecord reads): 16 kHz mono 16-bit PCM at a microphone's pace, then silence. */
    fun mic(pcm16k: ByteArray) {
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                val n = (pcm16k.size - at).coerceIn(0, sizeInBytes)
                System.arraycopy(pcm16k, at, audioData, offsetInBytes, n); at += n
                audioData.fill(0, offsetInBytes + n, offsetInBytes + sizeInBytes)
                return sizeInBytes
            }
        })
    }
    /** The WebView that a screen added beside the content view (AndroidView), if one is there. */
    fun webView(): WebView? = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { g ->
        (0 until g.childCount).map(g::getChildAt).filterIsInstance<WebView>().singleOrNull()
    }

    /** The page sends the WebView to [url] (its redirect): its client may take it over, else the WebView loads it. */
    fun play(url: String) {
        val web = webView()!!
        val taken = web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        if (!taken) web.loadUrl(url)
        settle(); advance(800)
    }

    /** As the phone's browser: fetches the page the WebView loaded and follows its way on (a meta refresh). */
    fun playStandInPage(): String {
        val url = shadowOf(webView()!!).lastLoadedUrl
        play(URL(URL(url), Regex("url=([^\"]+)").find(URL(url).readText())!!.groupValues[1]).toString())
        return url
    }
    fun type(label: String, value: String) { host.typeText(label, value); settle() }
    fun back() { host.back(); settle(); advance(800) }
}
