/*
 * Checks app-wide behaviour: the list reloading on sign-in, sign-out and pull; the update dialog
 * for optional and forced offers through the permission page and the install intent; and the care
 * notification, which depends on the last_care time, the character's status and its chat history.
 * Each test seeds the gateway, ChatStore or the mimerel preferences before calling start, because
 * what start shows depends on that state.
 */
package ai.mimerel.app

import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.Character
import ai.mimerel.app.host.offerUpdate
import ai.mimerel.app.ui.screens.ChatStore
import ai.mimerel.app.ui.screens.UiMsg
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.google.firebase.auth.AuthAccounts
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainTest {
    @get:Rule val app = AppRule()
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Seeds a character on the gateway; status defaults to ready and at becomes its created_at.
     */
    private fun add(id: String, name: String, at: Long, status: String = "ready") {
        app.gateway.characters[id] = Character(id, name, status = status, created_at = at)
    }

    @Test
    fun listReloadsOnLoginLogoutAndPull() {
        app.start().advance(2100).waitFor("小雅")
        add("c_1", "阿一", 1)
        AuthAccounts.create("a@b.cn", "secret1")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("a@b.cn", "secret1")
        // 阿一 was added before this refresh, so it can only appear through the reload that the
        // sign-in causes.
        AuthStore.refresh()
        app.waitFor("阿一")
        add("c_2", "阿二", 2)
        AuthStore.logout()
        app.waitFor("阿二")
        add("c_3", "阿三", 3)
        // With no login change and no pull, 阿三 must stay hidden after 500 ms; only the drag below
        // brings it in.
        app.advance(500)
        assertFalse("阿三" in app.texts())
        app.drag(300f, 1100f)
        app.waitFor("阿三")
    }

    @Test
    fun optionalUpdateDismissesForcedStaysThenDownloadsAndInstalls() {
        app.gateway.offerUpdate(159, "2.2.0", force = false)
        app.start().advance(2100).waitFor("暂不更新")
        app.tap("暂不更新")
        assertFalse("下载更新" in app.texts())

        app.gateway.offerUpdate(160, "2.3.0", force = true)
        app.start().advance(2100).waitFor("下载更新")
        assertFalse("暂不更新" in app.texts())
        // A click in the corner, outside the dialog, must not dismiss a forced offer.
        app.host.click(4f, 4f); app.settle()
        assertTrue("下载更新" in app.texts())
        app.tap("下载更新")
        app.waitFor("去开启权限")
        app.tap("去开启权限")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.activity).nextStartedActivity.action)
        // Once installs are allowed, 立即安装 starts the install intent and no longer the permission
        // page.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        app.tap("立即安装")
        val install = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The saved update.apk must match, byte for byte, what the gateway serves for version 160.
        assertArrayEquals(app.gateway.files["/files/app/mimerel-160.apk"]!!.second,
            File(ctx.filesDir, "updates/update.apk").readBytes())
        // The forced dialog stays after the install starts.
        assertTrue("下载更新" in app.texts())
    }

    @Test
    fun careOnlyAfterSixHoursForReadyCharacterWithHistory() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notes = { shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications }
        val sp = ctx.getSharedPreferences("mimerel", Context.MODE_PRIVATE)
        // One hour in milliseconds; the checks below use five and seven hours ago.
        val hour = 3600_000L
        add("c_wait", "小未", 1, status = "pending")
        // A pending character with history must not get a care notification.
        ChatStore.of("c_wait").add(UiMsg(true, "在吗"))
        app.start().advance(2100).waitFor("小雅").advance(500)
        assertTrue(notes().isEmpty())

        ChatStore.of("preset_xiaoya").add(UiMsg(true, "你好"))
        // With history but last_care five hours ago there is still none; at seven hours one
        // appears.
        sp.edit().putLong("last_care", System.currentTimeMillis() - 5 * hour).commit()
        app.start().advance(2100).waitFor("小雅").advance(500)
        assertTrue(notes().isEmpty())

        sp.edit().putLong("last_care", System.currentTimeMillis() - 7 * hour).commit()
        app.start().advance(2100).waitFor("小雅").until { notes().isNotEmpty() }
        val n = notes().single()
        assertEquals("小雅", n.extras.getString(Notification.EXTRA_TITLE))
        val text = n.extras.getString(Notification.EXTRA_TEXT)!!
        assertTrue(text, "爱笑爱聊天" in text)
        // The notification text is also appended as the chat's last message and counts as one
        // unread.
        assertEquals(text, ChatStore.histories["preset_xiaoya"]!!.last().text)
        assertEquals(1, ChatStore.unread["preset_xiaoya"])
        // Sending the care moves last_care to within the last hour.
        assertTrue(sp.getLong("last_care", 0) > System.currentTimeMillis() - hour)
    }
}
