/*
 * Tests the pay, member, orders, transfer, ledger, earnings and invite pages against the gateway's
 * wallet and user records. Pages are opened by navigating their routes after start; payments are
 * driven by playing gateway pay URLs, and balances are read from both the screen and the gateway.
 * signedIn creates and signs in an account, starts the app, then runs ProfileSync.pullAfterLogin
 * so the device is bound before any member page opens.
 */
package ai.mimerel.app

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.ProfileSync
import com.google.firebase.auth.AuthAccounts
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @get:Rule val app = AppRule()
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Start moves past the splash and waits for the home tab label.
     */
    private fun start() { app.start().advance(2100).waitFor("主页") }
    /** The me tab's entries are issue 10's: go to the route as they do. */
    private fun open(route: String) { app.nav.navigate(route); app.settle(); app.advance(800) }

    /** Signed in and bound, as the login screen leaves it (sign-in, then ProfileSync's bind). */
    private fun signedIn(email: String): String {
        val uid = AuthAccounts.create(email, "secret1")!!.uid
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1")
        start()
        runBlocking { ProfileSync.pullAfterLogin(ctx) }
        return uid
    }

    @Test
    fun buyShellsOnTheGatewayPayPage() {
        start(); open("pay")
        app.waitFor("充值贝壳")
        assertTrue(app.texts().containsAll(listOf("60 贝壳", "支付宝", "微信支付", "100 次对话包")))
        // 300 shells is chosen and an upward drag brings the pay button into view.
        app.tap("300 贝壳"); app.drag(1100f, 200f); app.tap("立即支付")
        val url = app.playStandInPage()
        // The pay URL names the item, the default alipay channel and this device's id.
        assertTrue(url, url.startsWith(app.gateway.url + "api/pay/page?item=shells_300&channel=alipay&device_id=${Api.deviceId}"))
        // Returning without a paid result shows the cancel text.
        app.waitFor("支付已取消")
        // Only a test plays a paid return
        app.drag(1100f, 200f); app.tap("立即支付"); app.play(app.gateway.url + "api/pay/done?ok=1")
        app.waitFor("支付成功")
    }

    @Test
    fun memberPageUnpaidReturnLeavesTheTierFree() {
        val uid = signedIn("m@mimerel.ai")
        open("pay/member"); app.waitFor("当前未开通会员")
        app.tap("年卡会员"); app.tap("立即支付")
        val url = app.playStandInPage()
        // Signed in, the member URL carries the year item and an id token.
        assertTrue(url, "item=member_year" in url && "id_token=sit." in url)
        app.waitFor("支付已取消").advance(2000)
        // An unpaid return leaves the tier free both locally and on the gateway.
        assertEquals("free", AuthStore.memberTier)
        assertEquals("free", app.gateway.users.accounts[uid]!!.memberTier)
        assertTrue("当前未开通会员" in app.texts())
    }

    @Test
    fun paidReturnRebindsUntilTheTierIsNotFree() {
        val uid = signedIn("v@mimerel.ai")
        open("pay/member"); app.tap("立即支付")
        // An expiry of 1 marks the state, so memberExpire turning 0 shows that the first re-bind
        // has answered.
        AuthStore.setMember("free", 1) // marks the first re-bind's answer
        app.play(app.gateway.url + "api/pay/done?ok=1")
        app.waitFor("支付成功").until { AuthStore.memberExpire == 0L }
        // The billing side confirms only after the first re-bind (set by the test alone)
        val expire = System.currentTimeMillis() / 1000 + 30 * 86400
        app.gateway.users.accounts[uid]!!.apply { memberTier = "vip"; memberExpire = expire }
        // The expiry in seconds is multiplied by 1000 to format it as a date.
        app.waitFor("会员有效期至 " + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expire * 1000)))
        assertEquals("vip", AuthStore.memberTier)
    }

    @Test
    fun spendShellsOnAnItemThenItIsAnOrder() {
        // Api.init gives the device id that the 100 shells are credited to.
        Api.init(ctx); app.gateway.wallet.add(Api.deviceId, 100, "充值")
        start(); open("pay")
        app.tap("100 次对话包"); app.tap("用贝壳兑换")
        // Spending 50 of the 100 shells leaves 50.
        app.waitFor("贝壳余额 50")
        assertTrue(app.texts().toString(), "兑换成功，订单号 O00000001" in app.texts())
        app.back(); open("orders")
        app.waitFor("购买 msg_pack_100")
        // The orders page shows the -50 purchase, and the top-up does not appear on it.
        assertTrue(app.texts().toString(), "-50" in app.texts() && "充值" !in app.texts())
    }

    @Test
    fun transferByIdRefusedAboveTheBalanceThenInTheLedger() {
        Api.init(ctx); app.gateway.wallet.add(Api.deviceId, 100, "充值")
        // phone-2's numeric id is what the transfer form takes.
        val to = app.gateway.users.device("phone-2").numId
        start(); open("transfer")
        app.type("输入 ID 或扫对方收款码", "$to"); app.type("输入要划转的贝壳数", "500")
        // 500 is above the 100 balance, so it is refused.
        app.tap("确认划转"); app.waitFor("贝壳余额不足")
        // Replaces 500 with 30 in the amount field.
        app.type("500", "30"); app.tap("确认划转")
        app.waitFor("已划转给 用户$to（ID $to）")
        // 100 - 30 leaves 70.
        assertTrue("可用贝壳 70" in app.texts())
        assertEquals(30, app.gateway.wallet.shells("phone-2"))
        app.back(); open("ledger")
        app.waitFor("划转给 $to")
        // The ledger lists both the -30 transfer and the +100 top-up.
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("-30", "充值", "+100")))
    }

    @Test
    fun earningsListTheShellsReceived() {
        Api.init(ctx)
        val me = app.gateway.users.device(Api.deviceId).numId
        app.gateway.wallet.add("phone-2", 40, "充值")
        // Another phone transfers to this device's ID
        Api.http.newCall(Request.Builder().url(app.gateway.url + "api/shells/transfer").post(
            """{"device_id":"phone-2","to_num_id":$me,"amount":25}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        start(); open("earnings")
        // The earnings page names the sender's numeric id.
        app.waitFor("来自 ${app.gateway.users.device("phone-2").numId} 的划转")
        assertTrue(app.texts().toString(), "+25" in app.texts())
    }

    @Test
    fun inviteCodeKeptForTheNextLoginRewardsBoth() {
        // The friend's numeric id is the invite code typed below.
        val friend = app.gateway.users.bind("phone-2", "uid-friend", "f@mimerel.ai")
        start(); open("invite")
        app.waitFor("我的邀请码")
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("已邀请 0 人", "好友注册时填写你的邀请码：你得 50 贝壳，好友得 20 贝壳")))
        // The code is only saved here and applied at the next login.
        app.type("输入好友的邀请码", "${friend.numId}"); app.tap("保存邀请码")
        app.waitFor("已保存，下次登录时生效")
        // The next login (the login screen's sign-in, then ProfileSync's bind with the pending invite)
        AuthAccounts.create("n@mimerel.ai", "secret1")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("n@mimerel.ai", "secret1"); AuthStore.refresh()
        runBlocking { ProfileSync.pullAfterLogin(ctx) }
        // The inviter gets 50 shells and the pending invite is cleared.
        assertEquals(50, friend.shells)
        assertEquals("", Api.pendingInvite(ctx))
        app.back(); open("invite")
        app.waitFor("邀请人 ID：${friend.numId}")
        // The new user's invite page shows the 20-shell reward.
        assertTrue(app.texts().toString(), "累计奖励 20 贝壳" in app.texts())
    }
}
