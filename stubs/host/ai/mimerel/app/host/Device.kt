// The device: stands in for the phone the app runs on. Starts the gateway stand-in (a random port) and points
// the app at it as AppRule does, runs MainActivity inside Robolectric's sandbox, grants the runtime permissions
// as a user tapping Allow, then takes commands on stdin, one a line, until quit (the README lists them):
//   shot FILE.png | texts | tap TEXT | tap X Y | press/move/release X Y | hold TEXT | scroll TEXT | drag FROM_Y TO_Y
//   | type LABEL=VALUE | back | wait MS | pick FILE | mic FILE.wav | toast | clip | notifs | notif TEXT | intents
//   | expand | update CODE NAME [force] | quit
// Its clocks run in real time. Beside the screen it does what the phone does: it runs the services that the
// app starts and stops, its browser loads the page a WebView is sent to and follows where that page leads,
// it reports entering and leaving picture-in-picture to the activity, and it allows installing unknown apps
// when the app opens that system page.
// mvn -q process-test-classes exec:java < commands
package ai.mimerel.app.host

import ai.mimerel.app.AppRule
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore.runClasses(DeviceSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    System.out.flush()
    exitProcess(if (result.wasSuccessful()) 0 else 1)  // Robolectric/Skiko leave threads behind; don't wait for them
}

@RunWith(RobolectricTestRunner::class)
class DeviceSession {
    @get:Rule val app = AppRule()
    private val ctx get() = RuntimeEnvironment.getApplication()
    /** The activities and services the app started since the last `intents`. */
    private val started = mutableListOf<String>()
    private val services = mutableMapOf<String, ServiceController<Service>>()
    private var startId = 0
    /** The WebView and the URL that the browser loaded last. */
    private var browsed: Pair<Any, String>? = null
    /** Picture-in-picture as last reported to the activity. */
    private var inPip = false

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun run() {
        val t0 = System.nanoTime()
        app.realTime = true
        val requested = ctx.packageManager
            .getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        shadowOf(ctx).grantPermissions(*requested)
        app.start()
        println("READY ${(System.nanoTime() - t0) / 1_000_000} ms; gateway stand-in at ${app.gateway.url}")

        val input = System.`in`.bufferedReader()
        while (true) {
            val line = (input.readLine() ?: break).trim()
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            try {
                when (cmd) {
                    "quit" -> break
                    "shot" -> println("OK shot " + app.host.renderToPng(File(arg)).absolutePath)
                    "texts" -> { app.texts().forEach(::println); println("OK texts") }
                    "tap" -> {
                        val xy = point(arg)
                        if (xy != null) app.tapAt(xy.x, xy.y)
                        else try { app.tap(arg) } catch (_: NoSuchElementException) { app.tapDesc(arg) }
                        println("OK tap $arg")
                    }
                    "press", "move", "release" -> {
                        val type = mapOf("press" to PointerEventType.Press, "move" to PointerEventType.Move, "release" to PointerEventType.Release)
                        app.host.scene.sendPointerEvent(type.getValue(cmd), point(arg)!!, type = PointerType.Touch)
                        println("OK $cmd $arg")
                    }
                    "hold" -> { app.longPress(arg); println("OK hold $arg") }
                    "scroll" -> { app.scrollTo(arg); println("OK scroll $arg") }
                    "drag" -> { point(arg)!!.let { app.drag(it.x, it.y) }; println("OK drag $arg") }
                    "type" -> { app.type(arg.substringBefore('='), arg.substringAfter('=')); println("OK type") }
                    "back" -> { app.back(); println("OK back" + if (app.activity.isFinishing) " (activity finishing)" else "") }
                    "pick" -> { ActivityResultContracts.GetContent.pick = Uri.fromFile(File(arg).absoluteFile); println("OK pick $arg") }
                    "mic" -> { app.mic(wavPcm(File(arg))); println("OK mic $arg") }
                    "wait" -> { app.advance(arg.toLong()); println("OK wait $arg") }
                    "toast" -> { println(ShadowToast.getTextOfLatestToast().orEmpty()); println("OK toast") }
                    "clip" -> {
                        println(ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text ?: "")
                        println("OK clip")
                    }
                    "notifs" -> {
                        shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                            println("${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
                        }
                        println("OK notifs")
                    }
                    "notif" -> {
                        // the tap: the system sends the content intent to the running singleTop activity
                        val nm = ctx.getSystemService(NotificationManager::class.java)!!
                        val n = nm.activeNotifications.first { sbn ->
                            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { sbn.notification.extras.getCharSequence(it)?.contains(arg) == true }
                        }
                        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(app.activity, shadowOf(n.notification.contentIntent).savedIntent)
                        if (n.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(n.tag, n.id)
                        app.settle(); app.advance(800)
                        println("OK notif $arg")
                    }
                    "expand" -> {
                        // the PiP window's expand button: the system takes the activity out of PiP (phone() reports it)
                        ReflectionHelpers.setField(shadowOf(app.activity), "isInPictureInPictureMode", false)
                        println("OK expand")
                    }
                    "intents" -> { started.forEach(::println); started.clear(); println("OK intents") }
                    "update" -> {
                        val a = arg.split(' ')
                        app.gateway.offerUpdate(a[0].toInt(), a[1], a.getOrNull(2) == "force")
                        println("OK update $arg")
                    }
                    else -> println("ERR unknown command: $line")
                }
            } catch (e: Exception) {
                println("ERR $line: $e")
            }
            app.settle()
            try { phone() } catch (e: Exception) { println("ERR phone: $e") }
            System.out.flush()
        }
    }

    /** Two numbers "X Y" (pixels of `shot`), else null. */
    private fun point(arg: String): Offset? =
        arg.split(' ').mapNotNull(String::toFloatOrNull).takeIf { it.size == 2 }?.let { Offset(it[0], it[1]) }

    /** What the phone does beside the app's screen after each command: runs the services that the app started
     *  and stops those it stopped (their notifications with them), notes the activities it started (allowing
     *  unknown apps' installs when the app opens that page), reports a change of picture-in-picture, and loads
     *  the page that a WebView was sent to, following where the page leads. */
    @Suppress("UNCHECKED_CAST")
    private fun phone() {
        val shadow = shadowOf(ctx)
        generateSequence { shadow.nextStartedActivity }.forEach { intent ->
            started += "activity $intent" + (intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { " -> $it ${it.extras}" } ?: "")
            if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES && intent.data?.schemeSpecificPart == ctx.packageName)
                shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        }
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            started += "service $intent"
            val name = intent.component!!.className
            services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }.startCommand(0, ++startId)
        }
        generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        if (app.activity.isInPictureInPictureMode != inPip) {
            inPip = !inPip
            app.activity.onPictureInPictureModeChanged(inPip, Configuration(ctx.resources.configuration))
            app.settle()
        }
        val web = app.webView() ?: return
        val url = shadowOf(web).lastLoadedUrl ?: return
        if (browsed != web to url) { browsed = web to url; app.playStandInPage() }
    }

    /** The PCM of a WAV file (its "data" chunk), for the microphone: 16 kHz mono 16-bit. */
    private fun wavPcm(file: File): ByteArray {
        val b = file.readBytes()
        val le = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        var at = 12
        while (at + 8 <= b.size) {
            val len = le.getInt(at + 4)
            if (String(b, at, 4) == "data") return b.copyOfRange(at + 8, minOf(b.size, at + 8 + len))
            at += 8 + len + (len and 1)
        }
        error("no data chunk in $file")
    }
}
