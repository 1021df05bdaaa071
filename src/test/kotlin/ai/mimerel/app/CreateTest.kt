/*
 * Covers character creation and video generation through AppRule. openCreate signs a Firebase
 * account in, saves the user type "full", navigates straight to the create route and returns the
 * gateway's voice catalogue for comparison with the screen. toVoiceStep walks the photo and info
 * steps in order, since each step's next button checks its own input. The app polls creation and
 * video tasks with multi-second delays, so waitPolled pumps the main looper and frames in 250 ms
 * steps under a real-time limit. detailOpensVideogen forwards every arrival at the detail route on
 * to videogen.
 */
package ai.mimerel.app

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Voice
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts.GetContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.auth.AuthAccounts
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CreateTest {
    @get:Rule val app = AppRule()

    /**
     * Writes the bytes to a file in the app's cache dir and returns it, for use as a picked Uri.
     */
    private fun file(name: String, bytes: ByteArray) =
        File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) }

    /** A registered user (signed in, user type "full", as the login route leaves it) on the create screen. */
    private fun openCreate(): List<Voice> {
        // The account exists and is signed in before start, so the app sees a signed-in user from
        // its first frame.
        AuthAccounts.create("a@mimerel.ai", "secret1")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("a@mimerel.ai", "secret1")
        Api.init(RuntimeEnvironment.getApplication()); Api.saveUserType(RuntimeEnvironment.getApplication(), "full")
        app.start().advance(2100).waitFor("主页")
        // The create buttons are on the farm and me tabs (other issues): go there as they do.
        app.nav.navigate("create"); app.settle(); app.advance(800)
        app.waitFor("第一步 · 上传一张照片")
        // The catalogue is read straight from api/voices with the gateway's own Json, so the
        // expected names match what the screen fetched.
        return app.gateway.json.decodeFromString(URL(app.gateway.url + "api/voices").readText())
    }

    private fun toVoiceStep(photo: File) {
        GetContent.pick = Uri.fromFile(photo)
        // Step one is left only after "点击更换" shows that the photo was taken.
        app.tap("选择一张正面人像照片"); app.waitFor("点击更换")
        app.tap("下一步"); app.waitFor("第二步 · 介绍一下 TA")
        // Picking 男生 decides which voices step three lists.
        app.type("给 TA 起个名字", "星野"); app.tap("男生"); app.type("例如：温柔体贴，喜欢撒娇…", "爱笑的篮球少年")
        app.tap("下一步"); app.waitFor("第三步 · 为 TA 选个声音")
    }

    /** The detail screen is issue 4's: every visit to "detail" goes on to "videogen", as its video button does. */
    private fun detailOpensVideogen() = app.nav.addOnDestinationChangedListener { nav, d, _ ->
        if (d.route == "detail") Handler(Looper.getMainLooper()).post { nav.navigate("videogen") }
    }

    /** Waits through the polls' delays (4 s, 8 s): the clocks go on 250 ms a frame. */
    private fun waitPolled(what: String, ok: () -> Boolean = { what in app.texts() }) {
        // Each pass sleeps 10 ms of real time for gateway threads, then advances the main looper
        // and renders a frame of 250 ms each. An 8 s poll delay takes about 32 passes. After 20 s
        // of real time, check fails with the texts on screen.
        val end = System.currentTimeMillis() + 20000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "'$what' not shown in ${app.texts()}" }
            Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); app.host.render(250).close()
        }
    }

    @Test
    fun threeStepsPhotoInfoAndVoiceWithItsSample() {
        val played = mutableListOf<DataSource>()
        // Called for every data source a player prepares: each source is recorded and given a 1000
        // ms duration.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(1000, 0) }
        val voices = openCreate()
        // Next without a photo shows the photo prompt. Later, the second Next on step two, with no
        // name typed, shows the name prompt.
        app.tap("下一步"); app.waitFor("请先选择一张照片")
        GetContent.pick = Uri.fromFile(file("me.png", app.gateway.png(0xF48FB1)))
        app.tap("选择一张正面人像照片"); app.waitFor("点击更换")
        app.tap("下一步"); app.tap("下一步"); app.waitFor("请输入名字")
        app.type("给 TA 起个名字", "星野"); app.tap("男生")
        app.tap("下一步"); app.waitFor("第三步 · 为 TA 选个声音").waitFor("星野")
        val (male, female) = voices.partition { it.gender == "male" }
        // Only voices of the picked gender are listed.
        assertTrue(app.texts().containsAll(male.map { it.name }) && female.none { it.name in app.texts() })
        val v = male.last()
        app.tap(v.name); app.waitFor("男生 · ${v.name}")
        // sample_url starts with "/", so it is trimmed before joining with the gateway url to get
        // the exact source played.
        assertTrue(DataSource.toDataSource(app.gateway.url + v.sample_url.trimStart('/')) in played)
        // Back returns to the previous step rather than leaving the screen.
        app.back(); app.waitFor("第二步 · 介绍一下 TA")
    }

    @Test
    fun submitPollsUntilReadyThenTheNewCharacterIsSelectedAndItsDetailOpens() {
        openCreate(); detailOpensVideogen()
        toVoiceStep(file("me.png", app.gateway.png(0x5B8DEF)))
        app.tap("创建角色")
        // The queued status must show before the asset status.
        waitPolled("排队中…"); waitPolled("正在生成口型资产…")
        val c = app.gateway.characters.values.single { it.name == "星野" }
        // The gender comes from the 男生 tap, the persona from the typed text, and the owner is this
        // device's id.
        assertEquals(listOf("male", "爱笑的篮球少年", "longanlang_v3", Api.deviceId), listOf(c.gender, c.persona, c.voice_id, c.owner))
        // leaving the screen, as its progress card invites, lets the creation go on
        app.back(); app.waitFor("主页")
        waitPolled("AI 动态视频")
        // Detail took the create screen's place; the selected character is the new one (its portrait, the upload).
        assertEquals(listOf("main", "detail", "videogen"), app.nav.currentBackStack.value.map { it.destination.route }.takeLast(3))
        // A node described by the new name shows the character is now the selected one.
        waitPolled("portrait of 星野") { app.host.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("星野") } }
    }

    @Test
    fun aCreationTheGatewayFailsShowsItsMessage() {
        openCreate()
        // Bytes that aren't an image make the gateway fail the creation with the message awaited
        // below.
        toVoiceStep(file("notes.png", "not a photo".toByteArray()))
        app.tap("创建角色")
        // The create button comes back, so the user can try again.
        waitPolled("创建失败：照片无法识别，请换一张正面人像"); app.waitFor("创建角色")
    }

    private fun openVideogenOfXiaoya() {
        app.start().advance(2100).waitFor("小雅")
        detailOpensVideogen()
        // This label shows the videogen screen is using the character's portrait as its image.
        app.tap("小雅"); app.waitFor("当前：角色形象 · 点击换图")
    }

    @Test
    fun generateFromThePortraitPollUntilSucceededAndSaveToThePhone() {
        openVideogenOfXiaoya()
        app.tap("生成视频")
        app.waitFor("AI 正在生成 15 秒视频，大约需要 2~4 分钟…")
        waitPolled("AI 正在生成中…已等待 8 秒"); waitPolled("生成好啦！保存到手机后，通话时会自动播放～")
        // Exactly one task was created; its id names the video file.
        val (id, task) = app.gateway.create.tasks.entries.single().toPair()
        assertEquals("preset_xiaoya", task.characterId)
        // With no picked image, the task carries the portrait bytes held by the gateway.
        assertArrayEquals(app.gateway.files["/files/portraits/preset_xiaoya.png"]!!.second, task.image)
        // a link that fails (the file gone) saves nothing over the video saved before; it can be tried again
        val before = File(app.activity.filesDir, "ai_videos").apply { mkdirs() }.resolve("preset_xiaoya.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val video = app.gateway.files.remove("/files/videos/$id.mp4")!!
        app.tap("保存到手机"); app.waitFor("下载失败，请重试")
        assertArrayEquals(byteArrayOf(1, 2, 3), before.readBytes())
        // Restoring the file lets the same save button succeed, and the saved file then holds the
        // gateway's video bytes.
        app.gateway.files["/files/videos/$id.mp4"] = video
        app.tap("保存到手机"); app.waitFor("已保存到手机～下次和 TA 通话就会动起来啦")
        assertArrayEquals(app.gateway.files["/files/videos/$id.mp4"]!!.second,
            File(app.activity.filesDir, "ai_videos/preset_xiaoya.mp4").readBytes())
    }

    @Test
    fun aFailedVideoTaskShowsTheFailure() {
        openVideogenOfXiaoya()
        GetContent.pick = Uri.fromFile(file("clip.jpg", "not a photo".toByteArray()))
        app.tap("当前：角色形象 · 点击换图"); app.waitFor("已选图片 · 点击更换")
        app.tap("生成视频")
        waitPolled("生成失败了，换个提示词再试试吧"); app.waitFor("生成视频")
        // A picked file is sent as the task image exactly as it is, even when it isn't a valid
        // image.
        assertArrayEquals("not a photo".toByteArray(), app.gateway.create.tasks.values.single().image)
    }
}
