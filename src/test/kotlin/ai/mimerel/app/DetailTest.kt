/*
 * Tests the character detail screen through AppRule. open() starts the app, taps a character by
 * name and waits for the intimacy label, and each test checks one part of the screen. Data is
 * seeded by writing into the gateway's maps or by a plain OkHttp request to its API. Results are
 * read back from started activities, MediaPlayer shadows and shared preferences.
 */
package ai.mimerel.app

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Character
import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @get:Rule val app = AppRule()
    private val ctx get() = RuntimeEnvironment.getApplication()

    private fun open(name: String): AppRule {
        app.start().advance(2100).waitFor(name)
        app.tap(name)
        return app.waitFor("亲密度")
    }

    @Test
    fun showsCharacterGalleryVideoAndTheIntimacyCallsRaised() {
        // The gallery reuses an existing portrait path, and video_url is a server-relative path
        // that must come out joined to the gateway url.
        app.gateway.characters["c_g"] = Character("c_g", "小画", persona = "安静的画师，喜欢画画", created_at = 1,
            gallery = listOf("/files/portraits/preset_linxi.png"), video_url = "/files/video/c_g.mp4")
        // 90 s of calls, reported as the call screen reports them
        OkHttpClient().newCall(Request.Builder().url(app.gateway.url + "api/intimacy/call")
            .post("""{"character_id":"c_g","seconds":90,"id_token":""}""".toRequestBody("application/json".toMediaType()))
            .build()).execute().close()
        open("小画").waitFor("熟悉")
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("安静的画师，喜欢画画", "相册", "15 / 50")))
        app.drag(1100f, 300f)
        app.tap("播放动态视频")
        val video = shadowOf(app.activity).nextStartedActivity
        assertEquals(app.gateway.url + "files/video/c_g.mp4", video.dataString)
        assertEquals("video/*", video.type)
    }

    @Test
    fun followThenUnfollowLeavesTheSetAsItWas() {
        // Local follows live in prefs "follows" under "ids". The test seeds one id there, and
        // sent() reads the gateway's list for this device.
        val follows = ctx.getSharedPreferences("follows", Context.MODE_PRIVATE)
        follows.edit().putStringSet("ids", setOf("preset_azhe")).commit()
        val sent = { app.gateway.users.follows[Api.deviceId]?.toSet() }
        open("小雅").tap("关注")
        // After following, both the server list and the local set hold the seeded id plus
        // preset_xiaoya. Unfollowing must bring both back to the seed alone.
        app.waitFor("已关注").until { sent() == setOf("preset_azhe", "preset_xiaoya") }
        assertEquals(setOf("preset_azhe", "preset_xiaoya"), follows.getStringSet("ids", null))
        app.tap("已关注")
        app.waitFor("关注").until { sent() == setOf("preset_azhe") }
        assertEquals(setOf("preset_azhe"), follows.getStringSet("ids", null))
    }

    @Test
    fun pickedVoicePlaysItsSampleAndIsKeptForTheCharacter() {
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val sample = DataSource.toDataSource(app.gateway.url + "files/voices/female_1.wav")
        // 60 s of media info lets the sample player reach STARTED.
        ShadowMediaPlayer.addMediaInfo(sample, ShadowMediaPlayer.MediaInfo(60_000, 0))
        open("小雅").waitFor("甜美女声")
        // A voice named "安朗" must not appear in this character's list.
        assertFalse("安朗" in app.texts())
        app.drag(1100f, 300f)
        app.tap("甜美女声")
        app.until { player?.state == ShadowMediaPlayer.State.STARTED }
        assertEquals(sample, player!!.dataSource)
        // The pick is saved in "voice_sel" under the character's id.
        assertEquals("female_1", ctx.getSharedPreferences("voice_sel", Context.MODE_PRIVATE).getString("preset_xiaoya", null))
    }
}
