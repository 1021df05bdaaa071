/*
 * Renders the farm from a FarmState that starts as FarmRepo's local cache and is replaced by each
 * gateway response. Most buttons run their request through act, which gets a token and sets busy
 * while the call runs. act then stores and caches the returned state, copies unseen news into the
 * farm-news chat and sends messages or errors to a toast; with no token it raises needLogin, which
 * shows the login dialog. The string sheet picks one overlay panel and selectedPlot opens the plot
 * panel, while fx and fly hold short plot effects that clear themselves after a delay.
 * FarmNewsScreen lists that farm-news chat, and the farmPlant-style helpers wrap plot requests by
 * index.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.R
import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.Character
import ai.mimerel.app.data.FarmCropInfo
import ai.mimerel.app.data.FarmDecorPlaceBody
import ai.mimerel.app.data.FarmDiaryFavBody
import ai.mimerel.app.data.FarmDiaryWriteBody
import ai.mimerel.app.data.FarmExchangeBody
import ai.mimerel.app.data.FarmPlotInfo
import ai.mimerel.app.data.FarmRepo
import ai.mimerel.app.data.FarmState
import ai.mimerel.app.ui.components.pressBounce
import ai.mimerel.app.ui.theme.AppConfirmDialog
import ai.mimerel.app.ui.theme.creamBg
import ai.mimerel.app.ui.theme.textSub
import ai.mimerel.app.ui.theme.textWarm
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/* ════════════════════════════ 农场主页 ════════════════════════════ */

/** 农场：顶栏(等级/金币/天数/季节/天气) + 管家/行商 + 森林 + 等距田地 + 装饰 + 工具栏与各弹窗。先显示本地缓存，再向网关拉最新。 */
@Composable
fun FarmScreen(characters: List<Character>, onLogin: () -> Unit, onCreate: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val stateHolder = remember { mutableStateOf(FarmRepo.load(ctx)) }
    val busy = remember { mutableStateOf(false) }
    val needLogin = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }
    val selectedPlot = remember { mutableStateOf<FarmPlotInfo?>(null) }
    val fx = remember { mutableStateOf<FarmFx?>(null) }
    val fly = remember { mutableStateOf<FarmHarvestFly?>(null) }
    val pop = remember { Animatable(0f) }
    var sheet by remember { mutableStateOf("") }   // warehouse / shop / tasks / diary / keeper / decor / merchant
    // 还没有缓存也没登录时是一片空地，点什么都会请你登录
    val s = stateHolder.value ?: FarmState()
    // Lookup from crop id to crop info; it is rebuilt only when the crops list changes, and both
    // plot sprites and itemName read it.
    val cropById = remember(s.crops) { s.crops.associateBy { it.id } }
    // Binds act to this screen's scope and state holders, so a caller only supplies the request
    // that turns a token into a new FarmState.
    fun farmAct(block: suspend (String) -> FarmState) = act(scope, busy, ctx, needLogin, stateHolder, toast, block)
    // Fertilizer and wood have fixed labels; any other id uses its crop name, and an id that is
    // not a known crop is shown as is.
    fun itemName(id: String) = when (id) { "fertilizer" -> "肥料"; "wood" -> "木材"; else -> cropById[id]?.name ?: id }

    // 进入/切换账号时拉一次最新状态（没登录就弹登录）
    LaunchedEffect(AuthStore.user) { farmAct { Api.gateway.farmState(it) } }
    // 服务器时间 + 本地走秒，地块倒计时用
    var nowSec by remember { mutableStateOf(0L) }
    // Restarts from the server's clock each time server_now changes, then adds one per second, so
    // countdowns keep moving between refreshes.
    LaunchedEffect(s.server_now) { nowSec = s.server_now; while (true) { delay(1000); nowSec++ } }
    // Clearing the value after the toast is shown lets the same text, set again later, fire this
    // effect once more.
    LaunchedEffect(toast.value) { toast.value?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); toast.value = null } }
    // A plot effect shows for 900 ms and then clears; setting a new value before then restarts the
    // timer.
    LaunchedEffect(fx.value) { if (fx.value != null) { delay(900); fx.value = null } }
    // Resets the pop scale to 0 before animating so each harvest starts from nothing, then drops
    // the flying yield after a further 600 ms.
    LaunchedEffect(fly.value) { if (fly.value != null) { pop.snapTo(0f); animatePopIn(pop); delay(600); fly.value = null } }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFFBFE6FF), Color(0xFFDFF3C8), Color(0xFF9FD37E))))) {
        Column(Modifier.fillMaxSize()) {
            // —— 顶栏 ——
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Lv.${s.profile.level} · 经验 ${s.profile.exp}/${s.profile.exp_next}", color = farmPanelText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("第${s.farm_day}天 · ${s.season_name} · ${s.weather}", color = farmPanelTextSub, fontSize = 12.sp)
                }
                Text("🪙 ${s.profile.coins}", color = FarmPanelWoodDark, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            }
            // —— 管家与行商 ——
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.75f)).pressBounce()
                    .clickable { sheet = "keeper" }.padding(horizontal = 10.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    s.keeper?.let { k ->
                        AsyncImage(Api.gatewayUrl + k.portrait.trimStart('/'), null, Modifier.size(24.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(s.keeper?.let { "管家 ${it.name}" } ?: "请个管家", color = farmPanelText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.weight(1f))
                // The merchant chip exists only while the state carries a merchant, so the
                // "merchant" sheet can only be opened then.
                if (s.merchant != null) Text("🧺 行商来了", Modifier.clip(RoundedCornerShape(16.dp)).background(Color(0xFFFFE9B8)).pressBounce()
                    .clickable { sheet = "merchant" }.padding(horizontal = 10.dp, vertical = 5.dp), color = FarmPanelWoodDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            // —— 随机事件 ——
            s.event?.let { ev ->
                Spacer(Modifier.height(8.dp))
                FarmSheetCard(Modifier.padding(horizontal = 14.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("❗ ${ev.title}", color = farmPanelText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(ev.desc, color = farmPanelTextSub, fontSize = 11.sp)
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // One button per event choice, all disabled while a request is
                            // running; the chosen key goes to chooseFarmEvent.
                            ev.choices.forEach { c -> FarmSheetButton(c.label, Color(0xFFF8961E), !busy.value) { farmAct { chooseFarmEvent(ev, c.key, it) } } }
                        }
                    }
                }
            }
            // —— 田地：森林层 + 等距地块 + 装饰 ——
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // 靠下的树后画，盖住靠上的；点树砍树
                sortForestLayer(List(s.profile.trees_left) { i -> i to ((i * 23) % 40).toFloat() }).forEach { (i, y) ->
                    Text("🌲", Modifier.offset((10 + (i * 71) % 300).dp, y.dp).clickable { farmAct { requestFarmChop(it) } }, fontSize = 28.sp)
                }
                // Only decor with slots 0 to 3 is drawn, and the slot indexes the four corners:
                // slot 0 sits centre-left, slot 2 bottom-left; decor with a negative slot is owned
                // but not placed.
                s.decor.filter { it.slot in 0..3 }.forEach { d ->
                    Text("🎀 ${s.decors.firstOrNull { it.id == d.decor_id }?.name ?: d.decor_id}",
                        Modifier.align(listOf(Alignment.CenterStart, Alignment.CenterEnd, Alignment.BottomStart, Alignment.BottomEnd)[d.slot]).padding(8.dp),
                        color = FarmPanelWoodDark, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // Fixed 300×220 dp canvas for the 3-wide plot grid, so each plot's offset below is
                // measured from its top-left corner.
                Box(Modifier.align(Alignment.BottomCenter).size(300.dp, 220.dp)) {
                    val byIdx = s.plots.associateBy { it.idx }
                    // Plots are drawn in the order isoDrawOrder returns; getValue throws if that
                    // order yields an idx that no plot has.
                    isoDrawOrder(s.plots.map { it.idx }).forEach { idx ->
                        val plot = byIdx.getValue(idx)
                        // Ripe needs a crop plus either the server's mature flag or the local
                        // clock reaching mature_at, so a plot can turn ripe between refreshes.
                        val ripe = plot.crop.isNotEmpty() && (plot.mature || plot.mature_at <= nowSec)
                        // Column is idx % 3 and row is idx / 3; idx 4 gives column 1, row 1, so x
                        // = 102 + 0·48 = 102 dp and y = 10 + 2·28 = 66 dp. Idx 2 gives x = 198, y
                        // = 66.
                        Box(Modifier.offset((102 + (idx % 3 - idx / 3) * 48).dp, (10 + (idx % 3 + idx / 3) * 28).dp).size(96.dp, 76.dp),
                            contentAlignment = Alignment.BottomCenter) {
                            // 菱形土块：锁定灰、浇过水深
                            Canvas(Modifier.size(96.dp, 52.dp)) {
                                // Diamond joining the midpoints of the canvas edges, so
                                // neighbouring plots fit together in the isometric grid.
                                val p = Path().apply { moveTo(size.width / 2, 0f); lineTo(size.width, size.height / 2); lineTo(size.width / 2, size.height); lineTo(0f, size.height / 2); close() }
                                // Locked plots are grey; an unlocked plot with any watered_at
                                // above 0 is darker than an unwatered one.
                                drawPath(p, if (!plot.unlocked) Color(0xFFB8B0A2) else if (plot.watered_at > 0) Color(0xFF7A4E2D) else Color(0xFFA8744A))
                            }
                            // A ripe crop shows its own sprite; otherwise progress below 0.35
                            // shows the sprout and anything higher shows the growing sprite.
                            if (plot.crop.isNotEmpty()) Image(painterResource(when {
                                ripe -> cropSpriteRes(plot.crop)
                                plot.progress < 0.35 -> R.drawable.farm_crop_sprout
                                else -> R.drawable.farm_crop_growing
                            }), null, Modifier.align(Alignment.TopCenter).size(44.dp))
                            // In the last branch the crop is not ripe, so mature_at is still ahead
                            // of nowSec and the remaining seconds passed to fmtRemain are
                            // positive.
                            Text(when { !plot.unlocked -> "🔒"; plot.crop.isEmpty() -> "空地"; ripe -> "可收获"; else -> fmtRemain(plot.mature_at - nowSec) },
                                Modifier.padding(bottom = 16.dp), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            // The effect icon appears only on the plot whose idx matches; any kind
                            // other than plant, water or fert shows a sparkle.
                            fx.value?.takeIf { it.plot == idx }?.let { f ->
                                Text(when (f.kind) { "plant" -> "🌱"; "water" -> "💧"; "fert" -> "🍀"; else -> "✨" }, Modifier.align(Alignment.TopEnd), fontSize = 22.sp)
                            }
                            // Scale and lift follow pop together: at pop 0.5 the yield is half
                            // size and 45 px up, and at 1 it is full size and 90 px up.
                            fly.value?.takeIf { it.plot == idx }?.let { f ->
                                Row(Modifier.align(Alignment.TopCenter).graphicsLayer { scaleX = pop.value; scaleY = pop.value; translationY = -90f * pop.value },
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Image(painterResource(cropSpriteRes(f.crop)), null, Modifier.size(28.dp))
                                    Text("+${f.yield}", color = Color(0xFFF8961E), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                                }
                            }
                            // 点击区只取地块中间，相邻菱形互不抢点击
                            Box(Modifier.align(Alignment.Center).size(48.dp).clickable {
                                // Locked plots only show a toast and never open the plot sheet.
                                if (plot.unlocked) selectedPlot.value = plot else toast.value = "升级后解锁这块地"
                            })
                        }
                    }
                }
            }
            // —— 工具栏 ——
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Request buttons are disabled while busy; the buttons that only open a sheet
                    // stay enabled.
                    FarmSheetButton("一键浇水", Color(0xFF47A8E5), !busy.value) { farmAct { requestFarmWaterAll(it) } }
                    FarmSheetButton("一键施肥", Color(0xFF6FB57E), !busy.value) { farmAct { fertilizeAll(it) } }
                    FarmSheetButton("仓库", farmPanelWood) { sheet = "warehouse" }
                    FarmSheetButton("商店", Color(0xFF2D5A27)) { sheet = "shop" }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FarmSheetButton("任务", Color(0xFFF8961E)) { sheet = "tasks" }
                    FarmSheetButton("日记", Color(0xFF8A6FD1)) { sheet = "diary" }
                    FarmSheetButton("装饰", Color(0xFFE0663A)) { sheet = "decor" }
                }
            }
        }

        // FarmPlotSheetContent returns content that is invoked with this AnimatedVisibility scope,
        // and it shows while a plot is selected.
        AnimatedVisibility(selectedPlot.value != null, enter = fadeIn(), exit = fadeOut()) {
            FarmPlotSheetContent(s, cropById, nowSec, scope, ctx, selectedPlot, busy, fx, needLogin, stateHolder, toast, fly)(this)
        }
        // Setting sheet to an empty string matches no branch below, so no panel is drawn.
        val close = { sheet = "" }
        // Warehouse: selling at least the held amount sells everything, otherwise the exact
        // amount, and an item not held counts as 0, so any sale of it sells all. The diary
        // favourite skips act: it does not set busy or replace the state, and only its errors
        // show. "merchant" draws nothing if the merchant is gone.
        when (sheet) {
            "warehouse" -> FarmWarehouseSheet(s, cropById, busy.value, close) { item, qty ->
                farmAct { t -> if (qty >= (s.inv.firstOrNull { it.item == item }?.qty ?: 0)) farmSellAll(t, item) else farmSell(t, item, qty) }
            }
            "shop" -> FarmShopSheet(s, busy.value, close, { id, qty -> farmAct { farmBuySeed(it, id, qty) } }) { n -> farmAct { farmExchangeShells(it, n) } }
            "tasks" -> FarmSheetPanel("📋 每日任务", close, true) {
                // The list takes the remaining panel height and scrolls, so a long task list does
                // not push the panel off screen.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // A task counts as claimable once progress reaches its target; its reward id
                    // is turned into a label through itemName.
                    s.tasks.forEach { t ->
                        FarmSheetCard { FarmTaskRowContent(t, t.progress >= t.target, busy.value, { key -> farmAct { farmTaskClaim(it, key) } }, itemName(t.reward_item)) }
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
            "diary" -> FarmDiarySheet(s.keeper?.name ?: "", busy.value, close,
                onFav = { id ->
                    scope.launch { try { Api.gateway.farmDiaryFav(FarmDiaryFavBody(FarmRepo.token(), id)) } catch (e: Exception) { toast.value = FarmRepo.errorText(e) } }
                },
                onWrite = { text, done -> farmAct { t -> Api.gateway.farmDiaryWrite(FarmDiaryWriteBody(t, text)).also { done() } } },
                onShare = { text ->
                    ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }, "分享日记"))
                })
            "keeper" -> FarmSheetPanel("🧑‍🌾 选择管家", close, true) {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // Only characters whose status is "ready" can be chosen as keeper.
                    characters.filter { it.status == "ready" }.forEach { c ->
                        FarmSheetCard {
                            AsyncImage(Api.gatewayUrl + c.portrait.trimStart('/'), null, Modifier.size(34.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                            Spacer(Modifier.width(10.dp))
                            Text(c.name, Modifier.weight(1f), color = farmPanelText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            // The current keeper shows a label instead of a button, so the keeper
                            // already chosen cannot be requested again.
                            if (s.keeper?.id == c.id) Text("当前管家", color = farmPanelTextSub, fontSize = 12.sp)
                            else FarmSheetButton("请TA管家", Color(0xFF6FB57E), !busy.value) { farmAct { keepFarm(c.id, it) } }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    FarmSheetCard {
                        Text("创建新的虚拟人来管家", Modifier.weight(1f), color = farmPanelText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        // Closes the sheet before leaving, so it is not still open when the user
                        // returns.
                        FarmSheetButton("去创建", Color(0xFFF8961E)) { sheet = ""; onCreate() }
                    }
                }
            }
            "decor" -> FarmSheetPanel("🎀 装饰", close, true) {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // First slot from 0 to 3 that no decor uses; with slots 0 and 2 taken this
                    // gives 1, and with all four taken it falls back to 0.
                    val freeSlot = (0..3).firstOrNull { sl -> s.decor.none { it.slot == sl } } ?: 0
                    s.decors.forEach { d ->
                        val owned = s.decor.count { it.decor_id == d.id && it.slot < 0 }
                        FarmSheetCard {
                            Column(Modifier.weight(1f)) {
                                Text(d.name, color = farmPanelText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                // Cost entries are joined with spaces: coins {"coins": 50, "wood":
                                // 3} becomes "🪙50 木材×3", with the waiting count added when owned >
                                // 0.
                                Text(d.cost.entries.joinToString(" ") { (k, v) -> if (k == "coins") "🪙$v" else "${itemName(k)}×$v" } +
                                    (if (owned > 0) " · 待摆放×$owned" else ""), color = farmPanelTextSub, fontSize = 11.sp)
                            }
                            if (owned > 0) {
                                // Sends the free slot computed for this panel.
                                FarmSheetButton("摆放", Color(0xFF6FB57E), !busy.value) { farmAct { Api.gateway.farmDecorPlace(FarmDecorPlaceBody(it, d.id, freeSlot)) } }
                                Spacer(Modifier.width(6.dp))
                            }
                            FarmSheetButton("兑换", Color(0xFFE0663A), !busy.value) { farmAct { Api.gateway.farmDecorExchange(FarmExchangeBody(it, d.id)) } }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
            "merchant" -> s.merchant?.let { m ->
                FarmSheetPanel("🧺 行商", close) {
                    FarmSheetCard {
                        Image(painterResource(farmItemImageRes(m.buy_item)), null, Modifier.size(34.dp))
                        Spacer(Modifier.width(10.dp))
                        Text("收购${itemName(m.buy_item)} · 单价 🪙${m.buy_price}", Modifier.weight(1f), color = farmPanelText, fontSize = 13.sp)
                        // Sells one unit of the item the merchant buys, through the same sell
                        // request the warehouse uses.
                        FarmSheetButton("卖1", Color(0xFFF8961E), !busy.value) { farmAct { farmSell(it, m.buy_item, 1) } }
                    }
                    Spacer(Modifier.height(8.dp))
                    FarmSheetCard {
                        Image(painterResource(farmItemImageRes(m.discount_seed)), null, Modifier.size(34.dp))
                        Spacer(Modifier.width(10.dp))
                        Text("特价${itemName(m.discount_seed)}种子 · 🪙${m.discount_price}", Modifier.weight(1f), color = farmPanelText, fontSize = 13.sp)
                        // Buys one unit of the discounted seed through buyFarmSeed.
                        FarmSheetButton("买1", Color(0xFF2D5A27), !busy.value) { farmAct { buyFarmSeed(m.discount_seed, it) } }
                    }
                }
            }
        }
    }
    // Both confirming and dismissing clear the flag; only confirming calls onLogin.
    if (needLogin.value) AppConfirmDialog(
        title = "请先登录",
        detail = "农场需要登录后才能经营，种地、收获和交易都会存到你的账号里。",
        confirmText = "去登录",
        onConfirm = { needLogin.value = false; onLogin() },
        onDismiss = { needLogin.value = false })
}

/* ════════════════════════════ 农事新消息 ════════════════════════════ */

/** 消息页里的"农事新消息"会话：管家(NPC)播报的农场消息，打开即已读。 */
@Composable
fun FarmNewsScreen(npcName: String, npcPortrait: String, onClose: () -> Unit) {
    // Reads the farm-news chat that act fills from each state's news.
    val msgs = ChatStore.of(ChatStore.FARM_NEWS_ID)
    val name = npcName.ifEmpty { "农场管家" }
    val fmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }
    // Keyed on message count, so the unread mark is cleared on open and again whenever a message
    // arrives while the screen is open.
    LaunchedEffect(msgs.size) { ChatStore.unread.remove(ChatStore.FARM_NEWS_ID) }
    BackHandler(onBack = onClose)
    Column(Modifier.fillMaxSize().background(creamBg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textWarm) }
            Text("农事新消息", color = textWarm, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The empty hint is added only when there are no messages; the list after it is then
            // empty.
            if (msgs.isEmpty()) item { Text("还没有农事消息，去农场逛逛吧～", color = textSub, fontSize = 13.sp) }
            items(msgs) { m ->
                Row {
                    // Without a portrait path, a green circle with a wheat emoji stands in for the
                    // avatar.
                    if (npcPortrait.isNotBlank()) AsyncImage(Api.gatewayUrl + npcPortrait.trimStart('/'), name, Modifier.size(38.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                    else Box(Modifier.size(38.dp).clip(CircleShape).background(Color(0xFF6FB57E)), contentAlignment = Alignment.Center) { Text("🌾", fontSize = 18.sp) }
                    Spacer(Modifier.width(8.dp))
                    Column {
                        // Date takes milliseconds, which act stores by multiplying the news
                        // created_at by 1000.
                        Text("$name · ${fmt.format(Date(m.ts))}", color = textSub, fontSize = 11.sp)
                        Spacer(Modifier.height(3.dp))
                        Text(m.text, Modifier.clip(RoundedCornerShape(14.dp)).background(Color.White).padding(horizontal = 12.dp, vertical = 9.dp),
                            color = textWarm, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

/* ════════════════════════════ 地块弹窗与请求 ════════════════════════════ */

/** 地块弹窗：空地列出背包种子可播种；有作物时显示生长信息，可浇水/施肥，成熟后收获。 */
@Composable
internal fun FarmPlotSheet(plot: FarmPlotInfo, farm: FarmState, cropById: Map<String, FarmCropInfo>, nowSec: Long, busy: Boolean,
                           onClose: () -> Unit, onSeed: (String) -> Unit, onWater: () -> Unit, onFert: () -> Unit, onHarvest: () -> Unit) {
    // May be null when the plot's crop id is not in the crop list; the title then falls back to
    // the raw id.
    val crop = cropById[plot.crop]
    FarmSheetPanel(if (plot.crop.isEmpty()) "空地 · 选择种子" else crop?.name ?: plot.crop, onClose) {
        if (plot.crop.isEmpty()) {
            // Seeds are inventory items with a positive count whose id is a known crop, so
            // fertilizer and wood never appear here.
            val seeds = farm.inv.filter { it.qty > 0 && cropById.containsKey(it.item) }
            if (seeds.isEmpty()) Text("背包里没有种子，去商店买一些吧～", color = farmPanelTextSub, fontSize = 12.sp)
            seeds.forEach { item ->
                FarmSheetCard {
                    with(FarmItemRow(item, cropById)) { Content() }
                    FarmSheetButton("播种", Color(0xFF6FB57E), !busy) { onSeed(item.item) }
                }
                Spacer(Modifier.height(8.dp))
            }
        } else {
            FarmSheetCard { FarmInfoRow(plot, plot.mature_at - nowSec, crop) }
            Spacer(Modifier.height(10.dp))
            // Uses the same ripe rule as the main screen, so harvest appears as soon as the local
            // clock passes mature_at.
            if (plot.mature || plot.mature_at <= nowSec) FarmSheetButton("收获", Color(0xFFF8961E), !busy, onHarvest)
            else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Watering is allowed only while watered_at is 0 or less, and fertilizing only
                // while the plot is not fertilized.
                FarmSheetButton("浇水", Color(0xFF47A8E5), !busy && plot.watered_at <= 0, onWater)
                FarmSheetButton("施肥", Color(0xFF6FB57E), !busy && !plot.fertilized, onFert)
            }
            // The fertilizer stock row is shown only when some fertilizer is held.
            farm.inv.firstOrNull { it.item == "fertilizer" && it.qty > 0 }?.let {
                Spacer(Modifier.height(10.dp))
                FarmSheetCard { with(FarmItemRow(it, cropById)) { Content() } }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** 农场操作：取 token(没有就请登录) → 请求 → 存状态与缓存、农事消息进 @farm_news、提示 msg；失败时提示 detail。 */
internal fun act(scope: CoroutineScope, busy: MutableState<Boolean>, context: Context, needLogin: MutableState<Boolean>,
                 stateHolder: MutableState<FarmState?>, toast: MutableState<String?>, block: suspend (String) -> FarmState) {
    scope.launch {
        val token = FarmRepo.token()
        // With no token the request never runs and busy is not touched; only the login prompt is
        // raised.
        if (token.isEmpty()) { needLogin.value = true; return@launch }
        // Set before the request so every button that checks busy is disabled until the finally
        // block clears it.
        busy.value = true
        try {
            val s = block(token)
            // Both the shown state and the local cache are replaced, so the next screen open
            // starts from this result.
            stateHolder.value = s
            FarmRepo.save(context, s)
            // 没播报过的(按时间和正文去重)按顺序进会话
            val seen = ChatStore.of(ChatStore.FARM_NEWS_ID)
            // News created_at is in seconds and chat timestamps in milliseconds, so 12 becomes
            // 12000; an item is skipped when an entry with the same time and text exists.
            s.news.filter { n -> seen.none { it.ts == n.created_at * 1000 && it.text == n.text } }
                .forEach { ChatStore.pushFarmNews(it.text, it.created_at * 1000) }
            // A blank msg shows nothing; a failure shows the error text from FarmRepo instead.
            if (s.msg.isNotBlank()) toast.value = s.msg
        } catch (e: Exception) {
            toast.value = FarmRepo.errorText(e)
        } finally {
            // Runs after success or failure, so busy is always cleared once the request ends.
            busy.value = false
        }
    }
}

// 按地块下标的请求，转给按地块信息的对应请求（只用 idx）
internal suspend fun farmPlant(token: String, plot: Int, seedId: String): FarmState = plantSeed(FarmPlotInfo(idx = plot), seedId, token)
/**
 * Like the other wrappers, it builds a FarmPlotInfo with only idx set and other fields left at
 * their defaults.
 */
internal suspend fun farmWater(token: String, plot: Int): FarmState = waterPlot(FarmPlotInfo(idx = plot), token)
internal suspend fun farmFert(token: String, plot: Int): FarmState = fertilizePlot(FarmPlotInfo(idx = plot), token)
internal suspend fun farmHarvest(token: String, plot: Int): FarmState = harvestPlot(FarmPlotInfo(idx = plot), token)
