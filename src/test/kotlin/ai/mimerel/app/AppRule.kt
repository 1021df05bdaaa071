package ai.mimerel.app

import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.host.GatewayStandIn
import ai.mimerel.app.ui.screens.ChatStore
import android.content.Context
import android.os.Looper
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.auth.AuthAccounts
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    override fun after() = gateway.stop()

    fun start(): AppRule {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return this
    }

    /** A few frames with the main looper idled between them. */
    fun settle() = repeat(3) { looper.idle(); host.render(); looper.idle() }

    /** Advances Robolectric's clock and the frame clock together, in frames of 16 ms. */
    fun advance(ms: Long): AppRule {
        var left = ms
        while (left > 0) {
            val step = minOf(16L, left)
            left -= step
            looper.idleFor(Duration.ofMillis(step))
            host.render(step)
        }
        return this
    }

    fun texts(): List<String> = host.texts()

    /** Advances the clocks (and lets the network work in real time) until [text] is shown. */
    fun waitFor(text: String, timeoutMs: Long = 8000): AppRule {
        val end = System.currentTimeMillis() + timeoutMs
        while (text !in texts()) {
            check(System.currentTimeMillis() < end) { "'$text' not shown in ${texts()}" }
            Thread.sleep(10)
            advance(32)
        }
        return this
    }

    fun tap(text: String) { host.clickText(text); settle(); advance(800) }

    /** Scrolls (animated) the scrollable container that holds [text] until the text's bottom is on screen. */
    fun scrollTo(text: String) {
        var node: SemanticsNode? = host.scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
            .first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        val bottom = node!!.positionInRoot.y + node.size.height
        while (node != null && SemanticsActions.ScrollBy !in node.config) node = node.parent
        node!!.config[SemanticsActions.ScrollBy].action!!(0f, bottom - node.boundsInRoot.bottom)
        settle(); advance(500)
    }

    fun type(label: String, value: String) { host.typeText(label, value); settle() }
    fun back() { host.back(); settle(); advance(800) }
}
