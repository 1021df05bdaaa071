/*
 * Tests the settings pages by navigating straight to their routes once the home tab shows: the hub
 * rows, the picture-in-picture system intent, chat background, chat export and voice clearing,
 * model provider settings, the update check and the account page's password and email changes.
 * signIn builds the signed-in state directly, in this order: account creation, Firebase sign-in,
 * AuthStore.refresh, Api.init, then ProfileSync.pullAfterLogin, and it must run before open so the
 * page first shows the account. The gateway keeps the users, devices and emailed codes that the
 * assertions read back.
 */
package ai.mimerel.app

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.ProfileSync
import ai.mimerel.app.host.offerUpdate
import ai.mimerel.app.rtc.VoiceMsgs
import ai.mimerel.app.ui.screens.ChatStore
import ai.mimerel.app.ui.screens.UiMsg
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.firebase.auth.AuthAccounts
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val app = AppRule()
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val email = "a@mimerel.ai"

    /** The settings entry is on the me tab (issue 10): go to [route] as it does. */
    private fun open(route: String, shown: String): AppRule {
        app.start().advance(2100).waitFor("主页")
        // Navigating directly, then settling and advancing 800 ms, so the page has drawn before
        // waiting for [shown].
        app.nav.navigate(route); app.settle(); app.advance(800)
        return app.waitFor(shown)
    }

    /** Signed in and bound as the login route leaves it (ProfileSync keeps the account email). */
    private fun signIn(): String {
        val uid = AuthAccounts.create(email, "secret1")!!.uid
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1")
        AuthStore.refresh(); Api.init(ctx)
        runBlocking { ProfileSync.pullAfterLogin(ctx) }
        return uid
    }

    @Test
    fun hubOpensEachPageCallPipOpensTheSystemSettingGeneralKeepsBackgroundExportsAndClears() {
        open("settings", "通话与画中画")
        // Each row opens a page known by one text, and back must return to the hub.
        for ((row, shown) in listOf("账号" to "未登录", "大模型" to "服务商", "关于" to "检查更新")) {
            app.tap(row); app.waitFor(shown); app.back(); app.waitFor("通话与画中画")
        }
        app.tap("通话与画中画"); app.tap("去开启")
        val pip = shadowOf(app.activity).nextStartedActivity
        assertEquals("android.settings.PICTURE_IN_PICTURE_SETTINGS", pip.action)
        // The system intent targets this app's package through a package: data URI.
        assertEquals("package:ai.mimerel.app", pip.dataString)
        app.back()

        ChatStore.append("preset_xiaoya", UiMsg(true, "你好呀"))
        // A message and a voice file are seeded so the export and the clearing have something to
        // act on.
        VoiceMsgs.write(ctx, "preset_xiaoya", ByteArray(9600))
        app.tap("通用"); app.waitFor("聊天背景")
        // The third background's description maps to index 2, so chatBg is zero-based.
        app.tapDesc("聊天背景 3")
        assertEquals(2, Api.chatBg)
        app.tap("导出全部聊天记录")
        val export = File(ctx.cacheDir, "chat_export.txt")
        // The export is written off the UI thread, so the test waits for the file.
        app.until { export.exists() }
        // Each chat is headed by the character's name and the user's lines start with [我].
        assertTrue(export.readText(), export.readText().contains("── 小雅 ──\n[我] 你好呀"))
        val share = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The chooser wraps a share intent whose stream is a FileProvider URI into the cache
        // directory.
        assertEquals(Uri.parse("content://ai.mimerel.app.fileprovider/cache/chat_export.txt"),
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        app.tap("清除语音消息")
        assertTrue(VoiceMsgs.list(ctx, "preset_xiaoya").isEmpty())
    }

    @Test
    fun llmSettingsAreSavedAndShownAgain() {
        open("settings/llm", "服务商")
        app.tap("自定义")
        val prefs = ctx.getSharedPreferences("api", Context.MODE_PRIVATE)
        // Picking the provider is saved at once, before Save is pressed.
        assertEquals("custom", prefs.getString("llm_provider", null))
        app.type("API Base URL，如 https://api.example.com/v1", "https://llm.mimerel.test/v1")
        app.type("模型名称，如 gpt-4o-mini", "mimo-chat")
        app.type("API Key", "sk-123456")
        app.tap("保存"); app.waitFor("已保存")
        assertEquals(listOf("https://llm.mimerel.test/v1", "mimo-chat", "sk-123456"),
            listOf("llm_base_url", "llm_model", "llm_api_key").map { prefs.getString(it, null) })
        // Reopening the page must read the saved values back into its fields.
        app.back(); app.nav.navigate("settings/llm"); app.settle(); app.advance(800)
        app.waitFor("https://llm.mimerel.test/v1").waitFor("mimo-chat")
    }

    @Test
    fun aboutSaysUpToDateThenOffersTheNewerBuild() {
        // The about page shows the running version, and with no offer the check reports it as
        // latest.
        open("settings/about", "v2.1.96").tap("检查更新")
        app.waitFor("已是最新版本 v2.1.96")
        // An offer of build 160 makes the next check show the update dialog.
        app.gateway.offerUpdate(160, "2.2.0", force = false)
        app.tap("检查更新")
        app.waitFor("暂不更新").waitFor("2.2.0")
        app.tap("暂不更新")
        assertFalse("下载更新" in app.texts())
    }

    @Test
    fun accountShowsEmailChangesPasswordRefusesMismatchAndLogsOut() {
        val uid = signIn()
        open("settings/account", email).waitFor("邮箱密码")
        app.type("输入新密码（至少 6 位）", "newpass1"); app.type("再次输入新密码", "newpass1")
        app.tap("确认修改"); app.waitFor("密码已修改，下次用新密码登录")
        // The new password is stored on the account.
        assertEquals("newpass1", AuthAccounts.byUid(uid)!!.password)
        // A mismatch is refused before any request: the stand-in would have taken the new password
        app.type("输入新密码（至少 6 位）", "another1"); app.type("再次输入新密码", "another2")
        app.tap("确认修改"); app.waitFor("两次输入的密码不一致")
        assertEquals("newpass1", AuthAccounts.byUid(uid)!!.password)

        assertEquals(uid, app.gateway.users.devices[Api.deviceId]!!.boundUid)
        app.tap("退出登录"); app.waitFor("未登录")
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("", Api.accountEmail)
        // The gateway unbinds after the logout returns, so the test waits for it.
        app.until { app.gateway.users.devices[Api.deviceId]!!.boundUid == null }
    }

    @Test
    fun emailChangeSendsACodeRefusesAWrongOneAndTakesTheSentOne() {
        val uid = signIn()
        open("settings/account", email)
        app.type("新邮箱", "b@mimerel.ai"); app.tap("发送验证码")
        app.waitFor("验证码已发送，请查收邮件")
        // The resend countdown must show, as in 60s, 59s or 5s.
        assertTrue(app.texts().toString(), app.texts().any { Regex("[1-5]?[0-9]s|60s").matches(it) })
        val code = app.gateway.settings.emailCodes[uid]!!.second
        // The wrong code is chosen so it always differs from the sent one.
        val wrong = if (code == "000000") "111111" else "000000"
        app.type("6 位验证码", wrong); app.tap("确认更换")
        app.waitFor("验证码错误")
        assertEquals(email, AuthAccounts.byUid(uid)!!.email)
        // Replaces the wrong code, still in the field, with the sent one.
        app.type(wrong, code); app.tap("确认更换")
        app.waitFor("已更换为 b@mimerel.ai").waitFor("b@mimerel.ai")
        assertEquals("b@mimerel.ai", AuthAccounts.byUid(uid)!!.email)
        assertEquals("b@mimerel.ai", Api.accountEmail)
    }
}
