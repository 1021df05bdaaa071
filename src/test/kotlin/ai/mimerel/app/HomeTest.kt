package ai.mimerel.app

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
        assertTrue(t.toString(), t.indexOf("小雅") < t.indexOf("阿泽") && t.indexOf("林汐") < t.indexOf("阿泽"))
    }
}
