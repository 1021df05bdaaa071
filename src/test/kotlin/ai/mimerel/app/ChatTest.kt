/*
 * Drives the chat screens end to end under Robolectric through AppRule. Each test seeds ChatStore
 * histories, unread counts or care messages, starts the app and walks from the home screen through
 * the messages tab into a chat. It then acts by typing, holding the voice button or using menu
 * actions. Assertions read the rendered texts, ChatStore's lists and side effects on the gateway,
 * files, started intents and MediaPlayer shadows. The gateway echoes the sent words inside a fixed
 * sentence, which reply() rebuilds, so a test can predict the final reply and check the prefixes
 * seen while it streams.
 */
package ai.mimerel.app

import ai.mimerel.app.rtc.VoiceMsgs
import ai.mimerel.app.ui.screens.ChatStore
import ai.mimerel.app.ui.screens.UiMsg
import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val app = AppRule()
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read returns the preset_xiaoya history as it is now, including messages
     * appended after the test began.
     */
    private val xiaoya get() = ChatStore.of("preset_xiaoya")
    /**
     * The complete reply expected for [words]. Texts seen mid-stream must be prefixes of it, which
     * the streaming tests check with startsWith.
     */
    private fun reply(words: String) = "你说「$words」，我记下啦。我是小雅，活泼的邻家女孩，还想听你多说说～"

    // No care message during the test: the last one was just now
    @Before fun noCare() { ctx.getSharedPreferences("mimerel", Context.MODE_PRIVATE).edit().putLong("last_care", System.currentTimeMillis()).commit() }

    /**
     * Advances 2100 ms of frames before waiting for the home label, then opens the named chat from
     * the messages list. It returns the rule once the send label is shown, so callers can chain
     * taps on it.
     */
    private fun openChat(name: String = "小雅"): AppRule {
        app.start().advance(2100).waitFor("主页")
        app.tap("消息"); app.waitFor(name); app.tap(name)
        return app.waitFor("发送")
    }

    /**
     * Finds the field by its placeholder. It settles between typing and clicking, and again after,
     * so the sent message is in ChatStore before the caller checks it.
     */
    private fun send(text: String) { app.type("说点什么…", text); app.settle(); app.host.clickText("发送"); app.settle() }

    /** A finger held on [text] for [ms] of real time (the microphone's pace), slid up by [up] px before it lifts. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun hold(text: String, ms: Long, up: Float = 0f) {
        val p = app.host.boundsOfText(text).center
        app.host.scene.sendPointerEvent(PointerEventType.Press, p, type = PointerType.Touch)
        // Waits on wall-clock time rather than virtual frames because recording runs at the
        // microphone's real pace.
        val end = System.currentTimeMillis() + ms
        app.until { System.currentTimeMillis() > end }
        // With up = 0 the move lands on the press point, so the hold ends as a plain release. With
        // up > 0 the finger is seen sliding before it lifts.
        val q = p.copy(y = p.y - up)
        app.host.scene.sendPointerEvent(PointerEventType.Move, q, type = PointerType.Touch)
        // 100 ms of frames let the move be handled before the release arrives.
        app.advance(100)
        app.host.scene.sendPointerEvent(PointerEventType.Release, q, type = PointerType.Touch)
        app.settle()
    }

    /** 1.5 s of a 440 Hz tone, 16 kHz mono 16-bit: voiced for the ASR stand-in. */
    private fun voice(): ByteArray = ByteBuffer.allocate(48000).order(ByteOrder.LITTLE_ENDIAN).apply {
        // 24000 samples of 2 bytes fill the 48000-byte buffer exactly. Amplitude 4000 stays well
        // inside the 16-bit range of ±32767.
        for (i in 0 until 24000) putShort((sin(2 * Math.PI * 440 * i / 16000) * 4000).toInt().toShort())
    }.array()

    @Test
    fun listShowsChatsUnreadAndFarmNewsAndOpeningClearsUnread() {
        // UiMsg(true, …) is the user's own message, as the export test's "[我]" tag shows. The two
        // care pushes give preset_linxi an unread count of 2, and the one farm news push gives the
        // farm entry a count of 1; both numbers are checked as list texts.
        ChatStore.append("preset_xiaoya", UiMsg(true, "早呀"))
        ChatStore.pushCare("preset_linxi", "想你了"); ChatStore.pushCare("preset_linxi", "在忙吗")
        ChatStore.pushFarmNews("小麦成熟啦")
        app.start().advance(2100).waitFor("主页")
        app.tap("消息"); app.waitFor("农事新消息")
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("小雅", "早呀", "林汐", "在忙吗", "2", "小麦成熟啦", "1")))
        // "阿泽" had nothing seeded and must not appear in the list.
        assertFalse("阿泽" in app.texts())
        app.tap("林汐"); app.waitFor("想你了")
        app.tapDesc("返回"); app.waitFor("农事新消息")
        // Opening the chat and coming back clears the badge on screen. The ChatStore.unread entry
        // is removed rather than set to 0.
        assertFalse("2" in app.texts())
        assertEquals(null, ChatStore.unread["preset_linxi"])
    }

    @Test
    fun sentTextGetsAStreamedReplyWithoutItsActionAndIsKept() {
        ChatStore.append("preset_xiaoya", UiMsg(false, "你好呀"))
        openChat()
        send("今天好累")
        // The loop catches a frame where the last message already starts like the reply but is not
        // complete, meaning it is mid-stream. It records that partial text and whether the typing
        // indicator was showing at that moment.
        var partial = ""; var typing = false
        app.until { xiaoya.last().text.let { it.startsWith("你说") && it != reply("今天好累") }
            .also { if (it) { partial = xiaoya.last().text; typing = "对方正在输入…" in app.texts() } } }
        assertTrue(typing)
        app.waitFor(reply("今天好累"))
        // The partial seen earlier must be a prefix of the finished reply, so streaming only ever
        // appended text.
        assertTrue(reply("今天好累").startsWith(partial))
        assertEquals(listOf("你好呀", "今天好累", reply("今天好累")), xiaoya.map { it.text })
        app.until { "对方正在输入…" !in app.texts() }
        // Persistence is checked in the history file itself, not in memory.
        assertTrue(File(ctx.filesDir, "chat_history.json").readText().contains(reply("今天好累")))
    }

    @Test
    fun failedStreamKeepsThePartialTextAndAFailedSendShowsTheErrorLine() {
        ChatStore.append("preset_xiaoya", UiMsg(false, "你好呀"))
        openChat()
        // dropNext makes the gateway cut the next stream part way. Size 3 with no typing indicator
        // means the reply message exists and streaming has ended.
        app.gateway.chat.dropNext = true
        send("讲个故事")
        app.until { xiaoya.size == 3 && "对方正在输入…" !in app.texts() }
        val kept = xiaoya.last().text
        // What is kept must be a non-empty start of the full reply, beyond the echoed words, and
        // must not be the whole reply.
        assertTrue(kept, kept.startsWith("你说「讲个故事」") && reply("讲个故事").startsWith(kept) && kept != reply("讲个故事"))
        // With the gateway stopped, the send fails outright. The error becomes the last message,
        // and dropLast(1) leaves the earlier four messages unchanged.
        app.gateway.stop()
        send("还在吗")
        app.until { xiaoya.last().text.startsWith("网络开小差了：") }
        assertEquals(listOf("你好呀", "讲个故事", kept, "还在吗"), xiaoya.dropLast(1).map { it.text })
    }

    @Test
    fun heldVoiceIsRecognisedAndSent() {
        // Without this permission the recorder could not start.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ChatStore.append("preset_xiaoya", UiMsg(false, "你好呀"))
        openChat().tapDesc("语音输入")
        app.mic(voice())
        // The button is held for 2 s while the fed clip is 1.5 s long.
        hold("按住 说话", 2000)
        // Size 3 means seed, recognised message and reply; the reply must already carry text.
        app.until { xiaoya.size == 3 && xiaoya.last().text.isNotEmpty() }
        val said = xiaoya[1].text
        // The recognised words are not known in advance, so only ownership and a minimum length of
        // 4 are checked. The expected reply is then built from whatever was heard.
        assertTrue(said, xiaoya[1].mine && said.length >= 4)
        app.waitFor(reply(said))
    }

    @Test
    fun recordingSlidUpIsCancelledAndSendsNothing() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ChatStore.append("preset_xiaoya", UiMsg(false, "你好呀"))
        openChat().tapDesc("语音输入")
        app.mic(voice())
        // Sliding 300 px up before lifting cancels the recording. After 1.5 s more, nothing is
        // appended, the gateway counted zero messages across all devices, and the hold button is
        // back.
        hold("按住 说话", 1200, up = 300f)
        app.advance(1500)
        assertEquals(listOf("你好呀"), xiaoya.map { it.text })
        assertEquals(0, app.gateway.users.devices.values.sumOf { it.msgCount })
        assertTrue("按住 说话" in app.texts())
    }

    @Test
    fun storedVoiceClipReplays() {
        // VoiceMsgs.write stores the bytes as a clip for the chat and returns its file; the
        // non-null assertion makes a failed write stop the test.
        val clip = VoiceMsgs.write(ctx, "preset_xiaoya", ByteArray(144000))!!
        ChatStore.append("preset_xiaoya", UiMsg(false, "晚安", voice = clip.absolutePath))
        var player: ShadowMediaPlayer? = null
        // The create listener captures the shadow of whichever player the screen makes. The 3000
        // ms media info registered for the clip's path lets that shadow prepare and start on it.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        openChat().tapDesc("播放语音")
        app.until { player?.state == ShadowMediaPlayer.State.STARTED }
        assertEquals(DataSource.toDataSource(clip.absolutePath), player!!.dataSource)
    }

    @Test
    fun pastTheTrialQuotaTheRegisterDialogLeadsToLogin() {
        // With a limit of 1, the first message gets its reply and the second raises the trial
        // dialog. The second message still stays as the last one in the chat.
        app.gateway.users.trialLimit = 1
        ChatStore.append("preset_xiaoya", UiMsg(false, "你好呀"))
        openChat()
        send("在吗"); app.waitFor(reply("在吗"))
        send("再聊聊"); app.waitFor("试用消息已用完")
        assertEquals("再聊聊", xiaoya.last().text)
        // The login screen is another issue's: note the route and come back
        val routes = mutableListOf<String?>()
        // Records every route reached. Popping is posted to the main looper, so it runs after the
        // navigation to login has finished rather than inside it.
        app.nav.addOnDestinationChangedListener { nav, d, _ ->
            routes += d.route
            if (d.route == "login") Handler(Looper.getMainLooper()).post { nav.popBackStack() }
        }
        app.tap("去登录")
        assertTrue(routes.toString(), "login" in routes)
        // Following the dialog's button must also dismiss it.
        assertFalse("试用消息已用完" in app.texts())
    }

    @Test
    fun chatExportsAsSharedTextAndClears() {
        ChatStore.append("preset_xiaoya", UiMsg(true, "周末去哪"))
        ChatStore.append("preset_xiaoya", UiMsg(false, "去海边吧"))
        openChat().tapDesc("导出聊天记录")
        // The export starts a chooser wrapping an ACTION_SEND intent. Its stream Uri is read
        // through the content resolver, and lines are tagged "[我]" for the user's messages and
        // with the character's name for the others.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val text = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        assertTrue(text, "[我] 周末去哪" in text && "[小雅] 去海边吧" in text)
        // Clearing empties both the screen and the ChatStore history.
        app.tapDesc("清空聊天记录")
        assertFalse("去海边吧" in app.texts())
        assertTrue(xiaoya.isEmpty())
    }

    @Test
    fun chatFromDetailClearsUnreadAndOpensTheDetailAgain() {
        // The care push makes preset_xiaoya unread before the app starts.
        ChatStore.pushCare("preset_xiaoya", "想你啦")
        app.start().advance(2100).waitFor("小雅")
        app.tap("小雅"); app.waitFor("发消息").drag(1100f, 300f)
        app.tap("发消息"); app.waitFor("想你啦")
        // Entering the chat from the detail screen clears the unread entry too, not only entering
        // from the list.
        assertEquals(null, ChatStore.unread["preset_xiaoya"])
        // Tapping the name inside the chat leads back to the detail screen, which the route check
        // confirms.
        app.tap("小雅"); app.waitFor("亲密度")
        assertEquals("detail", app.nav.currentDestination?.route)
    }
}
