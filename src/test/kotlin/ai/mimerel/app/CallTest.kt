package ai.mimerel.app

import ai.mimerel.app.host.pitchOf
import ai.mimerel.app.host.speech
import ai.mimerel.app.rtc.CallKeepAliveService
import ai.mimerel.app.rtc.CallPip
import ai.mimerel.app.rtc.CallSession
import ai.mimerel.app.rtc.TalkClient
import ai.mimerel.app.ui.screens.ChatStore
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import okhttp3.WebSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowInstrumentation
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CallTest {
    @get:Rule val app = AppRule()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val audio get() = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val listening = "聆听中 · 直接开口说话"
    private val xiaoya = "preset_xiaoya"
    private val sentence = speech("今天天气真好", 220.0, 16000)  // what the user says, 16 kHz

    @After fun endLeftoverCall() { CallSession.duplex?.stop(); CallSession.talk?.close(); CallSession.clear(); CallPip.callActive = false }

    /** Home → 小雅 → 语音通话, as a user opens a call. */
    private fun call(): AppRule {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.mic(ByteArray(0))
        app.start().advance(2100).waitFor("小雅")
        app.tap("小雅"); app.waitFor("亲密度").drag(1100f, 300f)
        app.tap("语音通话")
        return app.waitFor(listening)
    }

    /** The call screen's icon buttons by place: PiP top left, the orb widest, the route left and hang-up right below it. */
    private fun press(pick: (List<Rect>) -> Rect) {
        pick(app.host.nodes().filter { SemanticsActions.OnClick in it.config }.map { it.boundsInRoot }).center.let { app.tapAt(it.x, it.y) }
    }
    private fun hangUp() = press { b -> b.filter { it.width == 104f }.maxBy { it.right } }
    private fun route(): Int { press { b -> b.filter { it.top > 600 }.minBy { it.left } }; return audio.communicationDevice!!.type }
    private fun orb() = press { b -> b.maxBy { it.width } }
    private fun reply() = app.until(15000) { app.texts().any { it.startsWith("你说「") } }.texts()

    /** After hang-up: back on the detail screen, the call torn down, and resuming the app stays there. */
    private fun assertEnded() {
        app.waitFor("亲密度").until { !CallSession.active }
        assertFalse(CallPip.callActive)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        ShadowInstrumentation.getInstrumentation().run { callActivityOnPause(app.activity); callActivityOnResume(app.activity) }
        app.settle(); app.advance(800)
        assertTrue(app.texts().toString(), "亲密度" in app.texts() && listening !in app.texts())
    }

    @Test
    fun aSentenceGetsAReplyInThePickedVoiceKeptOnItsFirstBubbleAndHangUpReportsTheSeconds() {
        val played = ByteArrayOutputStream()
        val track = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(played) { played.write(data) } }
        ShadowAudioTrack.addAudioDataListener(track)
        ctx.getSharedPreferences("voice_sel", Context.MODE_PRIVATE).edit().putString(xiaoya, "female_1").commit()
        try {
            call()
            assertTrue(app.host.view.keepScreenOn)
            assertEquals(CallKeepAliveService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
            app.mic(sentence)
            val said = Regex("你说「(.+)」，我听见啦。").find(reply().joinToString("\n"))!!
            val answer = listOf(said.value, "我是小雅，活泼的邻家女孩，想多听你说说。")
            app.waitFor(said.groupValues[1]).waitFor(answer[1])
            // the reply spoken in the picked voice, played and kept as the turn's voice on its first reply
            val pcm = answer.map { speech(it, pitchOf("female_1", "female")) }.reduce(ByteArray::plus)
            app.until { played.size() == pcm.size && ChatStore.of(xiaoya).getOrNull(1)?.voice?.isNotEmpty() == true }
            assertArrayEquals(pcm, played.toByteArray())
            val msgs = ChatStore.of(xiaoya)
            assertEquals(listOf(said.groupValues[1]) + answer, msgs.map { it.text })
            assertEquals(listOf(true, false, false), msgs.map { it.mine })
            assertArrayEquals(pcm, File(msgs[1].voice).readBytes().let { it.copyOfRange(44, it.size) })
            assertEquals("", msgs[2].voice)
            hangUp()
            assertEnded()
            assertFalse(app.host.view.keepScreenOn)
            assertEquals(CallKeepAliveService::class.java.name, shadowOf(ctx).nextStoppedService.component!!.className)
            app.until { (app.gateway.home.callSeconds["" to xiaoya] ?: 0) >= 3 }
        } finally { ShadowAudioTrack.removeAudioDataListener(track) }
    }

    @Test
    fun backKeepsTheCallInPipAndItsNotificationReturnsToIt() {
        call()
        val service = Robolectric.buildService(CallKeepAliveService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 1).get()
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertSame(n, shadowOf(service).lastForegroundNotification)
        assertEquals("幻境密语 · 通话中", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // PiP from the button; the system's callback turns the screen into the PiP panel and back
        press { b -> b.minBy { it.top } }
        assertTrue(app.activity.isInPictureInPictureMode)
        val config = Configuration(ctx.resources.configuration)
        app.activity.onPictureInPictureModeChanged(true, config); app.settle()
        assertTrue(app.texts().toString(), CallPip.inPip && "小雅" in app.texts() && listening !in app.texts())
        app.activity.onPictureInPictureModeChanged(false, config); app.settle()
        app.waitFor(listening)
        // back leaves the screen, the call goes on
        val talk = CallSession.talk
        app.back()
        app.waitFor("亲密度")
        assertTrue(CallSession.active && CallPip.callActive)
        assertNull(shadowOf(ctx).nextStoppedService)
        // tapping the notification brings the same call back
        val open = shadowOf(n.contentIntent).savedIntent
        assertTrue(open.getBooleanExtra("open_call", false))
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(app.activity, open)
        app.waitFor(listening)
        assertSame(talk, CallSession.talk)
        app.advance(800)
        hangUp()
        assertEnded()
    }

    @Test
    fun muteRouteCycleAndReconnectNotice() {
        val out = listOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        shadowOf(audio).setOutputDevices(out.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        call()
        // a headset found: the call starts on it; the button cycles speaker, earpiece, headset
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.communicationDevice!!.type)
        assertEquals(out.drop(1) + out[0], List(3) { route() })
        // muted, the microphone hears nothing; unmuted, it takes the sentence up
        orb()
        assertTrue(CallSession.muted && listening !in app.texts())
        app.mic(sentence)
        app.advance(1500)
        assertTrue(ChatStore.of(xiaoya).isEmpty())
        orb()
        app.waitFor(listening)
        reply()
        // the network drops the talk connection: the notice, then the call reconnects by itself
        val ws = { TalkClient::class.java.getDeclaredField("ws").apply { isAccessible = true }.get(CallSession.talk) as WebSocket }
        ws().cancel()
        app.waitFor("连接断开，自动重连中…").waitFor(listening)
        // connect() again on the connected client: the socket it closes brings no notice and no retry
        CallSession.talk!!.connect()
        val socket = ws(); val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) { Thread.sleep(10); app.advance(32); assertTrue(app.texts().toString(), listening in app.texts()) }
        assertSame(socket, ws())
        hangUp()
        assertEnded()
    }

    @Test
    fun trialLimitDialogEndsTheCall() {
        app.gateway.users.trialLimit = 0
        call()
        app.mic(sentence)
        app.waitFor("试用消息已用完", 15000)
        // confirm: the button beside 取消 (its label is blank)
        app.host.boundsOfText("取消").let { app.host.click(it.right + it.width / 2 + 24, it.center.y) }
        app.settle(); app.advance(800)
        assertEnded()
    }

    @Test
    fun withoutCharacterOrMicPermissionAndHungUpAtOnce() {
        // no character selected yet: the call route goes back
        app.mic(ByteArray(0))
        app.start().advance(2100).waitFor("小雅")
        app.nav.navigate("call"); app.settle(); app.advance(800)
        assertTrue("主页" in app.texts() && !CallSession.active)
        app.tap("小雅"); app.waitFor("亲密度").drag(1100f, 300f)
        // a call hung up at once (frames of 2 s): no keep-alive service without the mic, and nothing reported
        val looper = shadowOf(Looper.getMainLooper())
        fun frame() { looper.idle(); app.host.render(2000).close(); looper.idle() }
        app.host.clickText("语音通话"); frame(); frame()
        val started = CallSession.startedAt
        assertTrue(CallSession.active && started > 0)
        app.host.nodes().map { it.boundsInRoot }.filter { it.width == 104f }.maxBy { it.right }.center.let { app.host.click(it.x, it.y) }
        repeat(3) { frame() }
        val lasted = System.currentTimeMillis() - started
        app.until { !CallSession.active }.advance(1000)
        assertNull(shadowOf(ctx).nextStartedService)
        assertTrue("the frames took $lasted ms", lasted < 1000)
        assertTrue(app.gateway.home.callSeconds.isEmpty())
    }
}
