/*
 * Checks that the splash text shows right after start and that, after 2100 ms of clock, the five
 * tab labels are shown and the splash text is gone.
 */
package ai.mimerel.app

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val app = AppRule()

    @Test
    fun splashThenMainWithTabs() {
        app.start()
        assertTrue(app.texts().toString(), "你的 AI 私人伴侣" in app.texts())
        app.advance(2100)
        app.waitFor("主页").advance(1000)
        assertTrue(app.texts().containsAll(listOf("主页", "社区", "农场", "消息", "我的")))
        assertTrue("你的 AI 私人伴侣" !in app.texts())
    }
}
