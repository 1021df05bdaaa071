// Stand-in for the gateway's wallet side: shells kept on the Users records (an account's, else a guest
// device's), a ledger line for each change, spending shells on an item (an order), transfers between
// holders by num_id, invite codes (a holder's num_id, sent as bind's invite_code) with their rewards, and
// the billing pay page, which always answers unpaid (ok=0). In memory per GatewayStandIn (its `wallet`).
package ai.mimerel.app.host

import ai.mimerel.app.data.InviteInfo
import ai.mimerel.app.data.InviteMeBody
import ai.mimerel.app.data.ShellConsumeBody
import ai.mimerel.app.data.ShellConsumeReply
import ai.mimerel.app.data.ShellLedgerItem
import ai.mimerel.app.data.ShellsTransferBody
import ai.mimerel.app.data.ShellsTransferReply
import okhttp3.mockwebserver.MockResponse
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class Wallet(private val users: Users) {
    /** One ledger line; kind "order" (shells spent on an item), "earning" (rewards, transfers in) or "". */
    class Line(val item: ShellLedgerItem, val kind: String)

    /** Ledger by holder (account uid or guest device id), newest first. */
    val ledger = ConcurrentHashMap<String, CopyOnWriteArrayList<Line>>()
    /** Invitee uid -> inviter uid. */
    val inviters = ConcurrentHashMap<String, String>()
    @Volatile var rewardInviter = 50
    @Volatile var rewardInvitee = 20
    private val orders = AtomicLong(1)

    fun shells(holder: String): Int = users.accounts[holder]?.shells ?: users.device(holder).shells
    fun numId(holder: String): Long = users.accounts[holder]?.numId ?: users.device(holder).numId
    fun nickname(holder: String): String = users.profiles[holder]?.nickname?.ifBlank { null } ?: "用户${numId(holder)}"

    /** An account, else an unbound device, by its num_id. */
    fun byNumId(n: Long): String? = users.accounts.values.firstOrNull { it.numId == n }?.uid
        ?: users.devices.values.firstOrNull { it.numId == n && it.boundUid == null }?.id

    /** Adds [amount] (negative takes) to the holder's shells, with a ledger line; refuses to go below 0. */
    @Synchronized fun add(holder: String, amount: Int, title: String, kind: String = "") {
        require(shells(holder) + amount >= 0) { "贝壳余额不足" }
        users.accounts[holder]?.let { it.shells += amount } ?: users.device(holder).let { it.shells += amount }
        ledger.getOrPut(holder) { CopyOnWriteArrayList() }.add(0, Line(ShellLedgerItem(title, amount, System.currentTimeMillis() / 1000), kind))
    }

    /** bind's invite_code: the first valid code (another holder's num_id) links the account and rewards both. */
    fun invited(account: Users.Account, code: String?) {
        val inviter = code?.toLongOrNull()?.let(::byNumId)?.takeIf { it != account.uid } ?: return
        if (inviters.putIfAbsent(account.uid, inviter) != null) return
        add(inviter, rewardInviter, "邀请奖励", "earning")
        add(account.uid, rewardInvitee, "受邀奖励", "earning")
    }

    fun newOrderId(): String = "O%08d".format(orders.getAndIncrement())
}

/** Whose shells a request moves: the id token's account, else the device's owner (its bound account or itself). */
fun GatewayStandIn.holder(idToken: String?, deviceId: String): String =
    account(idToken)?.first?.takeIf(users.accounts::containsKey) ?: users.owner(users.device(deviceId).id)

fun GatewayStandIn.walletRoutes() {
    route("POST", "api/invite/me") { call ->
        val b = call.body(InviteMeBody.serializer())
        val h = holder(b.id_token, call.need("device_id"))
        val count = wallet.inviters.values.count { it == h }
        val inviter = wallet.inviters[h]
        ok(InviteInfo(h, wallet.numId(h), wallet.shells(h), count, wallet.rewardInviter, wallet.rewardInvitee,
            count * wallet.rewardInviter + (if (inviter != null) wallet.rewardInvitee else 0),
            inviter?.let(wallet::numId) ?: 0))
    }
    route("POST", "api/shells/consume") { call ->
        val b = call.body(ShellConsumeBody.serializer())
        val h = holder(b.id_token, call.need("device_id"))
        if (b.item.isBlank() || b.shells <= 0) return@route error(400, "商品无效")
        wallet.add(h, -b.shells, "购买 ${b.item}", "order")
        ok(ShellConsumeReply(true, wallet.newOrderId(), wallet.shells(h)))
    }
    route("POST", "api/shells/transfer") { call ->
        val b = call.body(ShellsTransferBody.serializer())
        val from = holder(b.id_token, call.need("device_id"))
        val to = wallet.byNumId(b.to_num_id) ?: return@route error(404, "收款用户不存在")
        if (to == from) return@route error(400, "不能划转给自己")
        if (b.amount <= 0) return@route error(400, "划转数量无效")
        wallet.add(from, -b.amount, "划转给 ${b.to_num_id}")
        wallet.add(to, b.amount, "来自 ${wallet.numId(from)} 的划转", "earning")
        ok(ShellsTransferReply(true, wallet.shells(from), b.to_num_id, wallet.nickname(to)))
    }
    route("GET", "api/shells/ledger") { call ->
        val kind = call.query("kind").orEmpty()
        ok(wallet.ledger[holder(call.query("id_token"), call.need("device_id"))].orEmpty()
            .filter { kind.isEmpty() || it.kind == kind }.map { it.item })
    }
    // The billing side answers unpaid: the page goes straight back to the app's done URL with ok=0.
    route("GET", "api/pay/page") { call ->
        val item = URLEncoder.encode(call.need("item"), "UTF-8")
        val done = "/api/pay/done?item=$item&channel=${URLEncoder.encode(call.need("channel"), "UTF-8")}&ok=0"
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
            """<!doctype html><meta charset="utf-8"><meta http-equiv="refresh" content="0;url=$done"><title>收银台</title><a href="$done">未支付，返回</a>""")
    }
}
