/*
 * Tests the farm tab through AppRule against the gateway's farm world. signIn creates and signs in
 * a Firebase account, usually before start, and returns that user's farm. The tests rewrite its
 * state f.s to seed the server and read it back to check each action. tap() clicks by text,
 * settles, then runs frames with real time until a condition holds, since gateway answers arrive
 * on other threads. Farm news is read from ChatStore's FARM_NEWS_ID history, and FarmRepo holds
 * the locally cached state.
 */
package ai.mimerel.app

import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.FarmDecorPlaced
import ai.mimerel.app.data.FarmKeeperInfo
import ai.mimerel.app.data.FarmProfileInfo
import ai.mimerel.app.data.FarmRepo
import ai.mimerel.app.data.FarmState
import ai.mimerel.app.host.FarmWorld
import ai.mimerel.app.ui.screens.ChatStore
import ai.mimerel.app.ui.screens.FarmNewsScreen
import android.content.Intent
import com.google.firebase.auth.AuthAccounts
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FarmTest {
    @get:Rule val app = AppRule()

    /** Signs a user in (before start, AuthStore.init picks it up) and gives their farm on the stand-in. */
    private fun signIn(): FarmWorld.Farm {
        val uid = AuthAccounts.create("farm@mimerel.ai", "secret1")!!.uid
        FirebaseAuth.getInstance().signInWithEmailAndPassword("farm@mimerel.ai", "secret1")
        return app.gateway.farm.of(uid)
    }

    /**
     * 2100 ms of frames before the home label, then 800 ms more after it.
     */
    private fun start() = app.start().advance(2100).waitFor("主页").advance(800)
    /**
     * The level line only appears once the farm's data has loaded.
     */
    private fun openFarm() { start(); tap("农场") { has("Lv.1 · 经验 0/50") } }
    private fun has(text: String) = text in app.texts()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The first text ending in minutes or seconds is a growth countdown; null when no crop is
     * growing.
     */
    private fun growing() = app.texts().firstOrNull { it.endsWith("分钟") || it.endsWith("秒") }
    private val news get() = ChatStore.histories[ChatStore.FARM_NEWS_ID].orEmpty().map { it.text }

    /** Frames, with real time for the stand-in's answers, until [cond] holds (8 s at most). */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        // do-while runs at least one pass even when cond already holds. Each pass sleeps 10 ms and
        // advances 32 ms of frames. After 8 s it returns without failing, leaving the assertions
        // to report.
        do { Thread.sleep(10); app.advance(32) } while (!cond() && System.currentTimeMillis() < end)
    }
    /**
     * The default condition is true, so a tap with no condition runs a single pass.
     */
    private fun tap(text: String, cond: () -> Boolean = { true }) { app.host.clickText(text); app.settle(); until(cond) }
    /** Taps the dimmed area above a sheet. */
    private fun closeSheet() { app.host.click(360f, 30f); app.settle() }

    @Test
    fun showsFarmCachesItAndFeedsFarmNews() {
        val f = signIn()
        // A lantern in slot 0 and a keeper with a portrait are seeded, for the decor and keeper
        // labels.
        f.s = f.s.copy(decor = listOf(FarmDecorPlaced("lantern", 0)), keeper = FarmKeeperInfo("preset_xiaoya", "小雅", "/files/portraits/preset_xiaoya.png"))
        openFarm()
        val t = app.texts()
        assertTrue(t.toString(), t.containsAll(listOf("第1天 · 春 · 多云", "🪙 100", "管家 小雅", "🧺 行商来了", "🎀 灯笼", "❗ 迷路的小猫")))
        // The grid shows 5 trees, 4 empty plots and 2 locked ones.
        assertEquals(5, t.count { it == "🌲" }); assertEquals(4, t.count { it == "空地" }); assertEquals(2, t.count { it == "🔒" })
        // Each visit fetches again and caches; news already pushed is not pushed twice.
        f.s = f.s.copy(profile = f.s.profile.copy(coins = 120))
        // Coins changed only on the server show up after leaving and returning, so each visit
        // fetches again. The fetched state is then what FarmRepo has cached.
        tap("主页"); tap("农场") { has("🪙 120") }
        assertEquals(120L, FarmRepo.load(app.activity)!!.profile.coins)
        // The welcome news appears once and counts as 1 unread, despite two visits.
        assertEquals(listOf("欢迎来到你的小庄园！先在空地上种下小麦吧。"), news)
        assertEquals(1, ChatStore.unread[ChatStore.FARM_NEWS_ID])
        // The messages tab's chat list (issue 7) opens this view; here it is shown in the same host.
        var closed = false
        // Replaces the host's content with the news view; its close callback sets closed when back
        // is pressed.
        app.host.setContent { FarmNewsScreen("小雅", "/files/portraits/preset_xiaoya.png") { closed = true } }
        app.settle()
        assertTrue(has("农事新消息") && has("欢迎来到你的小庄园！先在空地上种下小麦吧。"))
        // Showing the news clears its unread entry.
        assertEquals(null, ChatStore.unread[ChatStore.FARM_NEWS_ID])
        app.back()
        assertTrue(closed)
    }

    @Test
    fun plantWaterFertilizeHarvestAndAllAtOnce() {
        val f = signIn()
        openFarm()
        tap("空地") { has("小麦种子 ×3") }
        app.host.clickText("播种"); app.settle()
        assertTrue(has("🌱"))
        // The sprout is replaced by a countdown once the server confirms the planting.
        until { growing() != null }
        assertEquals("wheat", f.s.plots[0].crop)
        tap(growing()!!) { has("生长中 · 未浇水长得慢") }
        tap("浇水") { f.s.plots[0].watered_at > 0 }
        tap(growing()!!) { app.texts().any { it.startsWith("已浇水 · 还需") } }
        tap("施肥") { f.s.plots[0].fertilized }
        // One of the 3 seeds was used, leaving 2 for the second plot, so two countdowns show.
        tap("空地") { has("小麦种子 ×2") }
        tap("播种") { app.texts().count { it.endsWith("分钟") } == 2 }
        tap("一键浇水") { f.s.plots[1].watered_at > 0 }
        // The only fertilizer went on the first plot, so fertilizing everything fails with a
        // toast.
        tap("一键施肥") { toast() == "没有肥料了，去商店买一些吧" }
        assertEquals("没有肥料了，去商店买一些吧", toast())
        // Adding 3600 to the farm's time shift, then reloading, makes the plot show as
        // harvestable.
        app.gateway.farm.shift += 3600
        tap("主页"); tap("农场") { has("可收获") }
        tap("可收获") { has("收获") }
        app.host.clickText("收获"); app.settle()
        assertTrue(has("+3"))
        until { toast() == "收获了小麦×4" }
        assertEquals("收获了小麦×4", toast())
        // The plot's crop is emptied after the harvest.
        assertEquals(5, f.qty("wheat")); assertEquals("", f.s.plots[0].crop)
    }

    @Test
    fun chopSellBuyExchangeAndRefusal() {
        val f = signIn()
        // Capacity 7 and 300 coins set up the full-warehouse warning and the purchases below.
        f.s = f.s.copy(inv_cap = 7, profile = f.s.profile.copy(coins = 300))
        openFarm()
        // Chopping removes one of the 5 trees and yields 3 wood.
        tap("🌲") { app.texts().count { it == "🌲" } == 4 }
        assertEquals(3, f.qty("wood"))
        val full = "⚠️ 仓库快满了，收获可能失败，先卖掉一些水果吧"
        tap("仓库") { has("🎒 仓库 7/7") }
        assertTrue(has(full) && has("木材 ×3"))
        tap("卖1") { has("小麦 ×2") }
        tap("全卖") { !has("小麦 ×2") }
        // Selling one, then all the wheat, raises coins from 300 to 318 and removes the full
        // warning.
        assertEquals(0, f.qty("wheat")); assertEquals(318L, f.s.profile.coins)
        assertFalse(has(full))
        closeSheet()
        tap("商店") { has("🪙 金币 318") }
        // The prices come from the coin display: 318 → 316 → 311, then the exchange brings it to
        // 111.
        tap("🪙2") { has("🪙 金币 316") }
        tap("🪙5") { has("🪙 金币 311") }
        app.scrollTo("兑1"); tap("兑1") { has("🪙 金币 111") }
        assertEquals(1, f.qty("wheat")); assertEquals(2, f.qty("fertilizer"))
        closeSheet()
        tap("🧺 行商来了") { has("买1") }
        // One watermelon costs 111 → 99. With coins forced down to 5, the same buy is refused.
        tap("买1") { f.qty("watermelon") == 1 }
        assertEquals(99L, f.s.profile.coins)
        f.s = f.s.copy(profile = f.s.profile.copy(coins = 5))
        tap("买1") { toast() == "金币不足" }
        assertEquals("金币不足", toast())
    }

    @Test
    fun eventTasksAndDecor() {
        val f = signIn()
        // Progress 1 on the harvest task makes its reward claimable at once.
        f.s = f.s.copy(tasks = f.s.tasks.map { if (it.key == "harvest") it.copy(progress = 1) else it })
        openFarm()
        // Feeding the cat costs 5 coins (100 → 95) and writes a news line.
        tap("喂它（🪙5）") { !has("❗ 迷路的小猫") }
        assertEquals(95L, f.s.profile.coins)
        assertTrue(news.toString(), "迷路的小猫吃饱后在田边打了个盹" in news)
        tap("任务") { has("领取") }
        tap("领取") { has("已领取") }
        // Claiming the task adds 20 coins (95 → 115) and sets exp to 18.
        assertEquals(115L, f.s.profile.coins); assertEquals(18, f.s.profile.exp)
        closeSheet()
        tap("装饰") { has("兑换") }
        tap("兑换") { has("🪙30 · 待摆放×1") }
        tap("摆放") { !has("🪙30 · 待摆放×1") }
        // The exchanged lantern is placed in slot 0, which shows it on the farm.
        assertEquals(0, f.s.decor.single().slot)
        closeSheet()
        assertTrue(has("🎀 灯笼"))
    }

    @Test
    fun diaryFavouriteSharePagesAndWrite() {
        val f = signIn()
        // Six entries are written, 0 to 5. The first page shows the newest and leaves out entry 0
        // until more is loaded.
        repeat(6) { f.write("ai", "管家日记$it") }
        f.s = f.s.copy(keeper = FarmKeeperInfo("preset_xiaoya", "小雅", ""))
        openFarm()
        tap("日记") { has("管家日记5") }
        assertFalse(has("管家日记0"))
        tap("☆") { has("⭐") }
        assertTrue(f.diary.single { it.text == "管家日记5" }.favorited)
        tap("分享给TA")
        val chooser = shadowOf(app.activity).nextStartedActivity
        // Sharing starts a chooser whose wrapped intent carries the entry as plain text.
        assertEquals("管家日记5", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        app.scrollTo("加载更早的日记")
        tap("加载更早的日记") { has("管家日记0") }
        app.type("写下今天的庄园日记…", "今天种了小麦")
        tap("写入") { has("今天种了小麦") }
        assertTrue(has("✍️ 我的日记") && f.s.diary_today)
    }

    @Test
    fun loginGateThenKeeperAndCreateGate() {
        // A cached state with 77 coins is saved before start, with no user signed in.
        FarmRepo.save(RuntimeEnvironment.getApplication(), FarmState(profile = FarmProfileInfo(coins = 77)))
        start(); tap("农场") { has("请先登录") }
        // Without sign-in, the login prompt shows over the cached coins.
        assertTrue(has("🪙 77"))
        tap("取消") { !has("请先登录") }
        app.advance(300)
        // Actions are gated too: one-key watering asks for login again.
        tap("一键浇水") { has("请先登录") }
        tap("取消"); app.advance(300)
        val f = signIn()
        // The refresh picks up the new sign-in, after which the server's 100 coins replace the
        // cached 77.
        AuthStore.refresh()
        until { has("🪙 100") }
        tap("请个管家") { has("请TA管家") }
        tap("请TA管家") { has("当前管家") }
        // "阿泽" becomes the keeper, and the change is also written as farm news.
        assertEquals("阿泽", f.s.keeper?.name)
        assertTrue(has("管家 阿泽") && "阿泽 成为了你的庄园管家" in news)
        // Creating a keeper asks for registration, since this account has no "full" user type
        // saved.
        tap("去创建") { has("请注册登录") }
    }
}
