package ai.mimerel.app

import android.os.Looper
import androidx.activity.compose.ComposeHost
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts MainActivity under Robolectric and drives its offscreen Compose screen like a user. */
class AppRule : ExternalResource() {
    lateinit var activity: MainActivity
    val host: ComposeHost get() = activity.composeHost!!
    private val looper get() = shadowOf(Looper.getMainLooper())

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
    fun type(label: String, value: String) { host.typeText(label, value); settle() }
    fun back() { host.back(); settle(); advance(800) }
}
