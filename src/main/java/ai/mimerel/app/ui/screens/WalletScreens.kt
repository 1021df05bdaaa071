package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.FarmRepo
import ai.mimerel.app.data.InviteInfo
import ai.mimerel.app.data.InviteMeBody
import ai.mimerel.app.data.ShellConsumeBody
import ai.mimerel.app.data.ShellLedgerItem
import ai.mimerel.app.data.ShellsTransferBody
import ai.mimerel.app.ui.theme.*
import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 返回箭头（与视频页同款）
private val BackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = textWarm)
}

// 贝壳充值档位（人民币，走支付页）与贝壳兑换档位（unit 为"贝壳"，直接扣贝壳）
private val SHELL_PLANS = listOf(
    PayPlan("shells_60", "60 贝壳", "6", "尝鲜", unit = "元"),
    PayPlan("shells_300", "300 贝壳", "30", "常用", badge = "推荐", unit = "元"),
    PayPlan("shells_680", "680 贝壳", "68", "畅玩", unit = "元"),
)
private val SHELL_ITEMS = listOf(
    PayPlan("msg_pack_100", "100 次对话包", "50", "30 天内有效", ca = skyBlue, cb = skyDeep, unit = "贝壳"),
    PayPlan("skin_set", "换肤套装", "120", "聊天背景与气泡", ca = skyBlue, cb = skyDeep, unit = "贝壳"),
)
private val MEMBER_PLANS = listOf(
    PayPlan("member_month", "月卡会员", "18", "30 天", ca = VipGold, cb = VipGoldDeep, unit = "元"),
    PayPlan("member_season", "季卡会员", "48", "90 天", badge = "超值", ca = VipGold, cb = VipGoldDeep, unit = "元"),
    PayPlan("member_year", "年卡会员", "168", "365 天", ca = VipGold, cb = VipGoldDeep, unit = "元"),
)
private val PAY_CHANNELS = listOf(
    PayChannel("alipay", "支付宝", "", true),
    PayChannel("wechat", "微信支付", "暂未开通", false),
)

/** 钱包各页的外框：返回键 + 标题，内容可滚动 */
@Composable
private fun WalletPage(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(creamBg, pinkSoft.copy(alpha = 0.4f))))
            .verticalScroll(rememberScrollState())
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = BackIcon)
            Text(title, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = textWarm)
        }
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/** 充值面板：选档位和渠道后打开网关支付页，支付页回跳 /api/pay/done 时结束；贝壳标价的档位直接扣贝壳下单 */
@Composable
private fun PayPanel(title: String, groups: List<Pair<String, List<PayPlan>>>, onBack: () -> Unit, onPaid: () -> Unit,
                     head: @Composable (shells: Int) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var plan by remember { mutableStateOf(groups.first().second.first()) }
    var channel by remember { mutableStateOf(PAY_CHANNELS.first { it.ready }) }
    // "" 选择中；pay 支付页；done 已支付；cancel 已取消（由 PayScreenWebViewClient 置）
    val phase = remember { mutableStateOf("") }
    var payUrl by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var shells by remember { mutableStateOf(Api.shells) }
    LaunchedEffect(phase.value) { if (phase.value == "done") onPaid() }

    if (phase.value == "pay") {
        Column(Modifier.fillMaxSize().background(Color.White)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { phase.value = "cancel" }, content = BackIcon)
                Text("收银台", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = textWarm)
            }
            AndroidView(factory = {
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = PayScreenWebViewClient(phase)
                    loadUrl(payUrl)
                }
            }, modifier = Modifier.fillMaxSize())
        }
        return
    }
    WalletPage(title, onBack) {
        head(shells)
        groups.forEach { (name, plans) ->
            Text(name, color = textWarm, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            plans.forEach { p ->
                val on = p == plan
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(18.dp))
                        .background(if (on) Brush.horizontalGradient(listOf(p.ca, p.cb)) else SolidColor(bgCard))
                        .clickable { plan = p; msg = "" }.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(p.title, color = if (on) Color.White else textWarm, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        if (p.note.isNotEmpty()) Text(p.note, color = if (on) Color.White else textSub, fontSize = 12.sp)
                    }
                    if (p.badge.isNotEmpty()) Text(p.badge, color = pinkDeep, fontSize = 11.sp,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color.White).padding(horizontal = 6.dp, vertical = 2.dp))
                    Text("  ${p.price} ${p.unit}", color = if (on) Color.White else pinkDeep, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        val byShells = plan.unit == "贝壳"
        if (!byShells) {
            Text("支付方式", color = textWarm, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            PAY_CHANNELS.forEach { c ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).cardSoft(14.dp)
                        .clickable(enabled = c.ready) { channel = c }.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(c.title, color = if (c.ready) textWarm else textMute, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    if (c.note.isNotEmpty()) Text(c.note, color = textMute, fontSize = 12.sp)
                    if (c == channel) Text("✓", color = pinkDeep, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
        when (phase.value) {
            "done" -> Text("支付成功", color = pinkDeep, fontSize = 14.sp)
            "cancel" -> Text("支付已取消", color = textSub, fontSize = 14.sp)
        }
        if (msg.isNotEmpty()) Text(msg, color = pinkDeep, fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))
        PrimaryButton(if (byShells) "用贝壳兑换" else "立即支付", onClick = {
            val p = plan
            scope.launch {
                if (p.unit == "贝壳") {
                    msg = try {
                        val r = Api.gateway.consumeShells(ShellConsumeBody(FarmRepo.token(), Api.deviceId, p.item, p.price.toInt()))
                        Api.saveShells(ctx, r.shells)
                        shells = r.shells
                        if (r.ok) "兑换成功，订单号 ${r.order_id}" else "兑换失败"
                    } catch (e: Exception) { FarmRepo.errorText(e) }
                } else {
                    // 支付页按商品、渠道与身份下单
                    payUrl = Uri.parse(Api.gatewayUrl + "api/pay/page").buildUpon()
                        .appendQueryParameter("item", p.item).appendQueryParameter("channel", channel.id)
                        .appendQueryParameter("device_id", Api.deviceId).appendQueryParameter("id_token", FarmRepo.token())
                        .build().toString()
                    phase.value = "pay"
                }
            }
        })
    }
}

/** 贝壳充值与兑换 */
@Composable
fun PayScreen(onBack: () -> Unit, onPaid: () -> Unit) {
    PayPanel("我的贝壳", listOf("充值贝壳" to SHELL_PLANS, "贝壳兑换" to SHELL_ITEMS), onBack, onPaid) { shells ->
        Text("贝壳余额 $shells", color = textWarm, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
    }
}

/** 开通会员 */
@Composable
fun PayMemberScreen(onBack: () -> Unit, onPaid: () -> Unit) {
    PayPanel("开通会员", listOf("会员套餐" to MEMBER_PLANS), onBack, onPaid) { _ ->
        Text(
            if (AuthStore.isMember) "会员有效期至 " + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(AuthStore.memberExpire * 1000))
            else "当前未开通会员",
            color = VipDark2, fontSize = 15.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))
    }
}

/** 网关的贝壳明细列表（kind 见 Gateway.shellLedger） */
@Composable
private fun LedgerPage(title: String, kind: String, empty: String, onBack: () -> Unit) {
    var items by remember { mutableStateOf<List<ShellLedgerItem>?>(null) }
    var error by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        try { items = Api.gateway.shellLedger(FarmRepo.token(), Api.deviceId, kind) } catch (e: Exception) { error = FarmRepo.errorText(e) }
    }
    val fmt = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    WalletPage(title, onBack) {
        val list = items
        when {
            error.isNotEmpty() -> Text(error, color = pinkDeep, fontSize = 14.sp)
            list == null -> CircularProgressIndicator(color = pinkPrimary)
            list.isEmpty() -> Text(empty, color = textSub, fontSize = 14.sp)
            else -> list.forEach {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp).cardSoft(14.dp).padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(it.title, color = textWarm, fontSize = 15.sp)
                        Text(fmt.format(Date(it.created_at * 1000)), color = textSub, fontSize = 12.sp)
                    }
                    Text(if (it.amount > 0) "+${it.amount}" else "${it.amount}", color = if (it.amount > 0) pinkDeep else textWarm,
                        fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** 订单：用贝壳兑换的次数包与换肤套装 */
@Composable
fun OrdersScreen(onBack: () -> Unit) = LedgerPage("我的订单", "order", "还没有订单", onBack)

/** 收益：邀请奖励与收到的划转 */
@Composable
fun EarningsScreen(onBack: () -> Unit) = LedgerPage("我的收益", "earning", "还没有收益", onBack)

@Composable
fun ShellLedgerScreen(onBack: () -> Unit) = LedgerPage("贝壳明细", "", "还没有贝壳变动", onBack)

/** 输入框：底色卡片里的一行 BasicTextField，装饰（占位文字）由调用方给 */
@Composable
private fun WalletField(state: MutableState<String>, decoration: @Composable (@Composable () -> Unit) -> Unit) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp).cardSoft(14.dp).padding(14.dp)) {
        BasicTextField(
            value = state.value, onValueChange = { v -> state.value = v.filter { it.isDigit() } },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            textStyle = TextStyle(color = textWarm, fontSize = 15.sp), cursorBrush = SolidColor(pinkPrimary),
            decorationBox = { inner -> decoration(inner) }
        )
    }
}

/** 邀请好友：我的邀请码（即数字 ID）、奖励、已邀请人数、邀请人；未被邀请时可填好友的码，下次登录时带上 */
@Composable
fun InviteScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var info by remember { mutableStateOf<InviteInfo?>(null) }
    var error by remember { mutableStateOf("") }
    val code = remember { mutableStateOf(Api.pendingInvite(ctx)) }
    var saved by remember { mutableStateOf(code.value.isNotEmpty()) }
    LaunchedEffect(Unit) {
        try {
            info = Api.gateway.inviteMe(InviteMeBody(FarmRepo.token(), Api.deviceId)).also { Api.saveShells(ctx, it.shells) }
        } catch (e: Exception) { error = FarmRepo.errorText(e) }
    }
    WalletPage("邀请好友", onBack) {
        if (error.isNotEmpty()) Text(error, color = pinkDeep, fontSize = 14.sp)
        val i = info ?: return@WalletPage
        Column(Modifier.fillMaxWidth().cardSoft().padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("我的邀请码", color = textSub, fontSize = 13.sp)
            Text("${i.num_id}", color = pinkDeep, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            Text("复制邀请码", color = skyDeep, fontSize = 13.sp, modifier = Modifier.clickable { copyText(ctx, "${i.num_id}") }.padding(6.dp))
            Text("好友注册时填写你的邀请码：你得 ${i.reward_inviter} 贝壳，好友得 ${i.reward_invitee} 贝壳", color = textWarm, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth().cardSoft().padding(16.dp)) {
            Text("已邀请 ${i.invite_count} 人", color = textWarm, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text("累计奖励 ${i.reward_total} 贝壳", color = pinkDeep, fontSize = 15.sp)
        }
        Spacer(Modifier.height(12.dp))
        if (i.inviter_num_id != 0L) {
            Text("邀请人 ID：${i.inviter_num_id}", color = textWarm, fontSize = 15.sp)
        } else {
            Text("填写邀请码", color = textWarm, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            WalletField(code) { inner ->
                if (code.value.isEmpty()) Text("输入好友的邀请码", color = textSub, fontSize = 15.sp)
                inner()
            }
            PrimaryButton("保存邀请码", onClick = { Api.savePendingInvite(ctx, code.value); saved = true }, enabled = code.value.isNotEmpty())
            if (saved) Text("已保存，下次登录时生效", color = textSub, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/** 贝壳划转：按对方数字 ID 转出贝壳 */
@Composable
fun TransferScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val toId = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    var shells by remember { mutableStateOf(Api.shells) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    WalletPage("贝壳划转", onBack) {
        Text("可用贝壳 $shells", color = textWarm, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("收款方", color = textSub, fontSize = 13.sp)
        WalletField(toId) { TransferToIdPlaceholder(toId)(it) }
        Text("数量", color = textSub, fontSize = 13.sp)
        WalletField(amount) { TransferAmountPlaceholder(amount)(it) }
        Spacer(Modifier.height(12.dp))
        PrimaryButton(if (busy) "划转中…" else "确认划转", enabled = !busy && toId.value.isNotEmpty() && amount.value.isNotEmpty(), onClick = {
            busy = true
            scope.launch {
                msg = try {
                    val r = Api.gateway.transferShells(ShellsTransferBody(FarmRepo.token(), Api.deviceId,
                        toId.value.toLongOrNull() ?: 0, amount.value.toIntOrNull() ?: 0))
                    Api.saveShells(ctx, r.shells)
                    shells = r.shells
                    "已划转给 ${r.to_nickname}（ID ${r.to_num_id}）"
                } catch (e: Exception) { FarmRepo.errorText(e) }
                busy = false
            }
        })
        if (msg.isNotEmpty()) Text(msg, color = pinkDeep, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
    }
}
