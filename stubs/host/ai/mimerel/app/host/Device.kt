// The device: stands in for the phone the app runs on. Starts the gateway stand-in (a random port) and points
// the app at it as AppRule does, runs MainActivity inside Robolectric's sandbox, grants the runtime permissions
// as a user tapping Allow, then takes commands on stdin, one a line, until quit:
//   shot FILE.png | texts | tap TEXT | type LABEL=VALUE | back | wait MS | pick FILE | mic FILE.wav | quit
// mvn -q process-test-classes exec:java < commands
package ai.mimerel.app.host

import ai.mimerel.app.AppRule
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    @Test
    fun run() {
        val t0 = System.nanoTime()
        val ctx = RuntimeEnvironment.getApplication()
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
                    "tap" -> { app.tap(arg); println("OK tap $arg") }
                    "type" -> { app.type(arg.substringBefore('='), arg.substringAfter('=')); println("OK type") }
                    "back" -> { app.back(); println("OK back" + if (app.activity.isFinishing) " (activity finishing)" else "") }
                    "pick" -> { ActivityResultContracts.GetContent.pick = Uri.fromFile(File(arg).absoluteFile); println("OK pick $arg") }
                    "mic" -> { app.mic(wavPcm(File(arg))); println("OK mic $arg") }
                    "wait" -> { waitAsUser(arg.toLong()); println("OK wait $arg") }
                    else -> println("ERR unknown command: $line")
                }
            } catch (e: Exception) {
                println("ERR $line: $e")
            }
            app.settle()
            System.out.flush()
        }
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

    /** As long as a user waits: the clocks advance frame by frame, and the network gets the same time for real. */
    private fun waitAsUser(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var left = ms
        while (left > 0) {
            app.advance(minOf(16L, left)); left -= 16
            Thread.sleep(((end - left) - System.currentTimeMillis()).coerceIn(0, 16))
        }
    }
}
