/*
 * Drives the home list through AppRule: each test starts the app, moves the clock 2100 ms past the
 * splash, waits for a preset name and then checks the rendered texts or sends touch input. Order
 * is checked by comparing positions in the texts list, a hold by the card's bounds shrinking, and
 * a failed refresh by the old entries staying after the gateway stops.
 */
package ai.mimerel.app

import ai.mimerel.app.data.Character
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val app = AppRule()

    @Test
    fun homeListsPresetsWomenFirst() {
        app.start().advance(2100).waitFor("小雅").advance(1000)
        val t = app.texts()
        // Both 小雅 and 林汐 must come before 阿泽 in the rendered order, and the message prints the
        // whole list if not.
        assertTrue(t.toString(), t.indexOf("小雅") < t.indexOf("阿泽") && t.indexOf("林汐") < t.indexOf("阿泽"))
    }

    @Test
    @OptIn(ExperimentalComposeUiApi::class)
    fun aHeldCardShrinksAndTheTapStillOpensIt() {
        app.start().advance(2100).waitFor("林汐").advance(1000)
        val card = app.host.boundsOfText("林汐")
        app.host.scene.sendPointerEvent(PointerEventType.Press, card.center, type = PointerType.Touch)
        app.advance(400)
        // After a 400 ms hold the card must be under 95% of its first width: a 300 px card must
        // measure below 285 px.
        assertTrue(app.host.boundsOfText("林汐").width < card.width * 0.95f)
        app.host.scene.sendPointerEvent(PointerEventType.Release, card.center, type = PointerType.Touch)
        app.settle()
        // The release at the same point still counts as a tap, so the detail page with this text
        // opens.
        app.waitFor("安静的插画师，喜欢海边和猫")
    }

    @Test
    fun failedRefreshLeavesListAsItWas() {
        app.start().advance(2100).waitFor("小雅").advance(1000)
        app.gateway.characters["preset_suqing"] = Character("preset_suqing", "苏晴", created_at = 1_700_000_010L)
        app.drag(300f, 1100f)
        app.waitFor("苏晴").advance(1000)
        app.gateway.stop()
        app.drag(300f, 1100f)
        // Twenty rounds of a real 10 ms sleep and a 32 ms clock step, so both real time and the
        // frame clock move while the refresh against the stopped gateway fails.
        repeat(20) { Thread.sleep(10); app.advance(32) }
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("小雅", "林汐", "阿泽", "苏晴")))
    }

    @Test
    fun searchByNameThenOpenTheDetail() {
        app.start().advance(2100).waitFor("小雅")
        app.tapDesc("搜索")
        app.type("搜索角色…", "林")
        app.advance(500)
        val t = app.texts()
        assertTrue(t.toString(), "林汐" in t && "小雅" !in t && "阿泽" !in t)
        app.tap("林汐")
        app.waitFor("安静的插画师，喜欢海边和猫")
    }
}
