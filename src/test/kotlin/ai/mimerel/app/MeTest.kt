/*
 * Tests the me tab: the profile card and its edit sheet, avatar crop and upload, pull refresh of
 * shells and owned characters, the entry routes, the registration gate on creating, and sign-in
 * and sign-out sync. The helpers reach into Compose semantics: press calls a node's click action
 * so rows off the screen still work, gesture sends multi-finger touch paths, described looks for a
 * content description, and opened records each route while popping it. Accounts are made in
 * AuthAccounts and profiles seeded on the gateway under their uid before openMe, which waits for
 * the me tab's shells label.
 */
package ai.mimerel.app

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.Character
import ai.mimerel.app.data.UserProfile
import ai.mimerel.app.rtc.VoiceMsgs
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContracts.GetContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.scene.ComposeScenePointer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.firebase.auth.AuthAccounts
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MeTest {
    @get:Rule val app = AppRule()
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * The followed character ids are kept under the key "ids" in this file.
     */
    private val follows get() = ctx.getSharedPreferences("follows", Context.MODE_PRIVATE)

    /**
     * Starts, waits for the home tab label, taps the me tab, then waits for its shells label.
     */
    private fun openMe(): AppRule = app.start().advance(2100).waitFor("主页").also { it.tap("我的") }.waitFor("我的贝壳")

    /** Clicks the node showing [text] through its click action (rows low on the scrolling page, off the screen). */
    private fun press(text: String) {
        // The first node whose Text list holds exactly [text] wins; first throws if there is none
        // and the !! fails if it has no click action.
        app.host.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Settling then 800 ms lets the navigation or save result be drawn before the next check.
        app.settle(); app.advance(800)
    }

    /** The routes opened from now on; each is left at once (their screens are other issues'). */
    private fun opened(): List<String> = mutableListOf<String>().also { list ->
        app.nav.addOnDestinationChangedListener { nav, d, _ ->
            if (d.route != "main") { list += d.route!!; Handler(Looper.getMainLooper()).post { nav.popBackStack() } }
        }
    }

    /**
     * The !! fails if no account with this email was created.
     */
    private fun uid(email: String) = AuthAccounts.byEmail(email)!!.uid
    /** [rgb] is the photo's blue, within JPEG's and the scaling's error. */
    private fun assertBlue(rgb: Int, where: String) =
        listOf(16, 8, 0).forEach { assertTrue("$where %06x".format(rgb and 0xFFFFFF), Math.abs((0x5B8DEF shr it and 0xFF) - (rgb shr it and 0xFF)) <= 12) }

    /** Fingers moving together from each path's start to its end, then lifted. */
    @OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
    private fun gesture(vararg paths: Pair<Offset, Offset>) {
        // Finger i sits at from + (to - from) * f, so from (100, 0) to (40, 0) at f = 0.5 gives
        // (70, 0); every pointer is down except on Release.
        fun send(type: PointerEventType, f: Float) = app.host.scene.sendPointerEvent(type, paths.mapIndexed { i, (from, to) ->
            ComposeScenePointer(PointerId(i.toLong()), from + (to - from) * f, type != PointerEventType.Release, PointerType.Touch) })
        send(PointerEventType.Press, 0f)
        // Twenty moves 16 ms apart, each 1/20 of the way.
        for (i in 1..20) { app.advance(16); send(PointerEventType.Move, i / 20f) }
        send(PointerEventType.Release, 1f); app.settle()
    }

    private fun described(d: String) = app.host.nodes().any { d in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    @Test
    fun profileCardThenEditSavesButNotABlankNickname() {
        AuthAccounts.create("lu@b.cn", "secret1")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("lu@b.cn", "secret1")
        // The avatar file is a PNG, registered before the profile that points to it.
        app.gateway.files["/files/avatars/lu.png"] = "image/png" to app.gateway.png(0x81C784)
        app.gateway.users.profiles[uid("lu@b.cn")] = UserProfile("小鹿", "爱看海", "/files/avatars/lu.png", "")
        openMe().waitFor("小鹿")
        assertTrue(app.texts().toString(), "爱看海" in app.texts())
        // Waits up to 30000 ms for the avatar to be drawn before tapping it.
        app.until(30000) { described("头像") }.tapDesc("头像")
        app.waitFor("编辑个人资料")
        app.type("小鹿", "阿鹿"); app.type("爱看海", "喜欢猫")
        press("保存") // the sheet opens half way: its buttons are below the screen
        // Api.nickname changes only once the save has gone through, so waiting on it orders the
        // checks below.
        app.until(30000) { Api.nickname == "阿鹿" }.waitFor("阿鹿")
        // The saved profile is stored under the device id, with the avatar path kept and the
        // device id as its fourth field.
        assertEquals(UserProfile("阿鹿", "喜欢猫", "/files/avatars/lu.png", Api.deviceId), app.gateway.users.profile(Api.deviceId))
        assertEquals("喜欢猫", Api.bio)
        assertEquals("资料已保存", ShadowToast.getTextOfLatestToast())

        app.tap("喜欢猫"); app.waitFor("编辑个人资料")
        // A nickname of only spaces must leave both the gateway's profile and Api.nickname at the
        // old name.
        app.type("阿鹿", "   ")
        press("保存"); app.advance(500)
        assertEquals("阿鹿", app.gateway.users.profile(Api.deviceId).nickname)
        assertEquals("阿鹿", Api.nickname)
    }

    @Test
    fun avatarPickedCroppedRoundAndUploaded() {
        // a wide photo: pink left half, blue right half
        val wide = BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 200) for (y in 0 until 100) setRGB(x, y, if (x < 100) 0xF48FB1 else 0x5B8DEF) }
        val photo = File(ctx.cacheDir, "me.png").apply { ImageIO.write(wide, "png", this) }
        openMe()
        // With no profile the card shows this name, which ends in the device id's last four
        // characters.
        val first = "幻境用户·${Api.deviceId.takeLast(4)}"
        app.tap(first); app.waitFor("编辑个人资料")
        GetContent.pick = Uri.fromFile(photo)
        // The sheet's avatar circle shows the nickname's first character, as the card behind it does
        app.host.nodes().last { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == "幻" } }
            .boundsInRoot.center.let { app.host.click(it.x, it.y) }
        app.settle(); app.waitFor("裁剪头像").until(30000) { described("待裁切头像") }
        // the frame: the image's height and centre before any gesture
        val frame = app.host.nodes().first { "待裁切头像" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.boundsInRoot
        // side is the frame's height, which the wide photo's 100 pixels fill before any zoom.
        val c = frame.center; val side = frame.height
        // pinched in (the zoom stays at least 1, so the image covers the frame), then dragged left as far as it goes
        gesture(c - Offset(side * 0.4f, 0f) to c - Offset(side * 0.1f, 0f), c + Offset(side * 0.4f, 0f) to c + Offset(side * 0.1f, 0f))
        // One finger drags left by a full side, more than the image can move, so it stops at its
        // limit.
        gesture(c to c - Offset(side, 0f))
        // the preview's frame shows the photo's right half, as the upload will be
        val shown = ImageIO.read(app.host.render().use { it.encodeToData(EncodedImageFormat.PNG)!!.bytes }.inputStream())
        // 0.3 side right of the centre is still inside the frame.
        assertBlue(shown.getRGB((c.x + side * 0.3f).toInt(), c.y.toInt()), "preview")
        app.tap("完成")
        // The upload is done once Api.avatar holds a path.
        app.until(30000) { Api.avatar.isNotEmpty() }
        assertEquals(Api.avatar, app.gateway.users.profile(Api.deviceId).avatar)
        val jpeg = ImageIO.read(app.gateway.files[Api.avatar]!!.second.inputStream())
        // The crop is always saved at 1024 by 1024 here.
        assertEquals(1024 to 1024, jpeg.width to jpeg.height)
        // the crop drew the picked photo (a black upload fails): its right half, from the centre to the edge
        assertBlue(jpeg.getRGB(512, 512), "centre"); assertBlue(jpeg.getRGB(4, 512), "left edge")
        app.until(30000) { described("头像") }
        // The crop page is closed once the avatar shows again.
        assertFalse("裁剪头像" in app.texts())
    }

    @Test
    fun pullRefreshesTrialShellsAndMyCharactersThenOpensOne() {
        // A new device starts with no shells.
        openMe().waitFor("🐚 0")
        app.gateway.users.device(Api.deviceId).shells = 30
        app.gateway.characters["c_me"] = Character("c_me", "小满", persona = "元气满满的小太阳", owner = Api.deviceId, created_at = 1)
        // Only c_me is owned by this device; c_other must be filtered out.
        app.gateway.characters["c_other"] = Character("c_other", "别人的", owner = "another_device", created_at = 2)
        // Dragging down from 300 to 1100 pulls to refresh.
        app.drag(300f, 1100f)
        app.waitFor("🐚 30").waitFor("小满")
        assertEquals(30, Api.shells)
        assertFalse("别人的" in app.texts())
        press("小满")
        app.waitFor("元气满满的小太阳")
    }

    @Test
    fun cardsAndEntriesOpenTheirPagesWithFollowsAndFansCounted() {
        // Two follows are seeded before start, which gives the follows count of 2.
        follows.edit().putStringSet("ids", setOf("preset_xiaoya", "preset_linxi")).commit()
        openMe()
        app.gateway.characters["c_me"] = Character("c_me", "小满", owner = Api.deviceId, created_at = 1)
        app.gateway.users.follows["fan_device"] = listOf("c_me")
        // Only fan_device follows a character of this device, so fans is 1; fan_device2 follows a
        // preset.
        app.gateway.users.follows["fan_device2"] = listOf("preset_azhe")
        app.drag(300f, 1100f)
        app.waitFor("小满")
        val t = app.texts()
        assertTrue(t.toString(), t.containsAll(listOf("关注官方公众号", "2", "关注", "1", "粉丝")))
        assertTrue(described("公众号二维码"))
        val routes = opened()
        listOf("充值", "我的法宝", "历史记录", "设置", "商城", "关于", "会员中心", "我的收益", "贝壳明细", "邀请好友", "贝壳转赠", "登录 / 注册")
            .forEach { press(it) }
        assertEquals(listOf("pay", "pay", "orders", "settings", "pay", "settings", "pay/member", "earnings", "ledger", "invite",
            "transfer", "login"), routes)
    }

    @Test
    fun createNeedsRegistrationSoLoginRegistersThenCreates() {
        openMe()
        press("创建角色")
        // Without an account, creating is refused with a prompt to register.
        app.waitFor("请注册登录")
        app.tap("去登录")
        app.waitFor("登录 / 注册")
        app.type("邮箱", "new@b.cn"); app.type("密码（至少 6 位）", "123")
        app.tap("登录")
        // A three-character password is refused by a toast before any sign-in.
        assertEquals("密码至少 6 位", ShadowToast.getTextOfLatestToast())
        app.back(); press("登录 / 注册")
        app.type("邮箱", "new@b.cn"); app.type("密码（至少 6 位）", "secret1")
        app.tap("登录")
        app.waitFor("我的贝壳")
        assertEquals(uid("new@b.cn"), AuthStore.user?.uid)
        assertTrue(Api.isRegistered())
        press("创建角色")
        // Once registered, creating opens its first step.
        app.waitFor("第一步 · 上传一张照片")
    }

    @Test
    fun wrongPasswordStaysOutThenSignInSyncsAndLogoutClears() {
        AuthAccounts.create("lu@b.cn", "secret1")
        val uid = uid("lu@b.cn")
        app.gateway.users.profiles[uid] = UserProfile("小鹿", "爱看海", "", "")
        app.gateway.users.follows[uid] = listOf("preset_xiaoya")
        openMe()
        // A pending invite saved before the login, which must be cleared once the sign-in binds.
        Api.savePendingInvite(ctx, "INV9")
        press("登录 / 注册")
        app.type("邮箱", "lu@b.cn"); app.type("密码（至少 6 位）", "wrong12")
        // A wrong password shows a toast and leaves no signed-in user.
        app.tap("登录"); app.advance(500)
        assertEquals("邮箱或密码错误", ShadowToast.getTextOfLatestToast())
        assertNull(AuthStore.user)
        assertTrue("登录 / 注册" in app.texts())

        app.back(); press("登录 / 注册")
        app.type("邮箱", "lu@b.cn"); app.type("密码（至少 6 位）", "secret1")
        app.tap("登录")
        app.waitFor("小鹿").waitFor("退出登录")
        // After sign-in the gateway has bound this device to the uid.
        assertEquals(uid, app.gateway.users.devices[Api.deviceId]!!.boundUid)
        assertEquals("" to uid, Api.pendingInvite(ctx) to Api.uid)
        // The local follows are replaced by the account's list from the gateway.
        assertEquals(setOf("preset_xiaoya"), follows.getStringSet("ids", null))
        assertTrue(Api.isRegistered())

        // A voice message is written so the logout can be checked to clear it.
        VoiceMsgs.write(ctx, "preset_xiaoya", ByteArray(4800))
        press("退出登录")
        // Logging out asks for confirmation first.
        app.waitFor("退出").tap("退出")
        app.waitFor("幻境用户·${Api.deviceId.takeLast(4)}").waitFor("登录 / 注册")
        assertNull(AuthStore.user)
        assertNull(app.gateway.users.devices[Api.deviceId]!!.boundUid)
        // Nickname and bio are emptied and the device no longer counts as registered.
        assertEquals(listOf("", "", false), listOf(Api.nickname, Api.bio, Api.isRegistered()))
        assertTrue(follows.getStringSet("ids", emptySet())!!.isEmpty() && VoiceMsgs.list(ctx, "preset_xiaoya").isEmpty())
        assertFalse("小鹿" in app.texts())
    }
}
