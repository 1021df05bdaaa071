// Stand-in for the farm game's server behind the gateway (api/farm/…): one FarmState per account (the id
// token's uid), kept in memory, each action applied to it by the small rule set below (planting sets a crop
// and its maturity time, harvest moves the yield into the inventory, selling turns it into coins, buying
// costs coins, a finished task pays its reward, …). What can't be done answers {"detail": "…"} with a 4xx.
package ai.mimerel.app.host

import ai.mimerel.app.data.FarmBuySeedBody
import ai.mimerel.app.data.FarmCropInfo
import ai.mimerel.app.data.FarmDecorInfo
import ai.mimerel.app.data.FarmDecorPlaceBody
import ai.mimerel.app.data.FarmDecorPlaced
import ai.mimerel.app.data.FarmDiaryFavBody
import ai.mimerel.app.data.FarmDiaryItem
import ai.mimerel.app.data.FarmDiaryPage
import ai.mimerel.app.data.FarmDiaryWriteBody
import ai.mimerel.app.data.FarmEventChoiceInfo
import ai.mimerel.app.data.FarmEventChooseBody
import ai.mimerel.app.data.FarmEventInfo
import ai.mimerel.app.data.FarmExchangeBody
import ai.mimerel.app.data.FarmExchangeShellsBody
import ai.mimerel.app.data.FarmInvItem
import ai.mimerel.app.data.FarmKeeperBody
import ai.mimerel.app.data.FarmKeeperInfo
import ai.mimerel.app.data.FarmMerchantInfo
import ai.mimerel.app.data.FarmNewsInfo
import ai.mimerel.app.data.FarmOk
import ai.mimerel.app.data.FarmPlantBody
import ai.mimerel.app.data.FarmPlotBody
import ai.mimerel.app.data.FarmPlotInfo
import ai.mimerel.app.data.FarmProfileInfo
import ai.mimerel.app.data.FarmSellBody
import ai.mimerel.app.data.FarmState
import ai.mimerel.app.data.FarmTaskBody
import ai.mimerel.app.data.FarmTaskInfo
import java.util.concurrent.ConcurrentHashMap

val farmCrops = listOf(
    FarmCropInfo("wheat", "小麦", mature_m = 2, quality = "普通", `yield` = 3, exp = 2, sell_price = 4, seed_price = 2),
    FarmCropInfo("strawberry", "草莓", mature_m = 5, quality = "优良", `yield` = 4, exp = 4, sell_price = 9, seed_price = 6),
    FarmCropInfo("sunflower", "向日葵", mature_m = 10, quality = "优良", `yield` = 2, flower = true, exp = 6, sell_price = 15, seed_price = 8),
    FarmCropInfo("watermelon", "西瓜", mature_m = 30, quality = "稀有", `yield` = 2, exp = 10, sell_price = 40, seed_price = 20),
)
val farmDecors = listOf(
    FarmDecorInfo("lantern", "灯笼", mapOf("coins" to 30)),
    FarmDecorInfo("fence", "木栅栏", mapOf("wood" to 3)),
    FarmDecorInfo("windmill", "风车", mapOf("coins" to 80, "wood" to 6)),
)
val farmTasks = listOf(
    FarmTaskInfo("plant", "播种 2 次", 2, reward_exp = 5, reward_coins = 10),
    FarmTaskInfo("water", "浇水 2 次", 2, reward_exp = 5, reward_item = "fertilizer", reward_qty = 1),
    FarmTaskInfo("harvest", "收获 1 次", 1, reward_exp = 10, reward_coins = 20),
)

/** The farms of one stand-in by uid; [shift] runs the game clock ahead (seconds), e.g. to ripen crops. */
class FarmWorld {
    val farms = ConcurrentHashMap<String, Farm>()
    @Volatile var shift = 0L
    fun now() = System.currentTimeMillis() / 1000 + shift

    fun of(uid: String): Farm = farms.getOrPut(uid) { Farm() }

    inner class Farm {
        val born = now()
        var nextId = 2L
        val diary = ArrayList<FarmDiaryItem>()
        var taskDay = 1
        var s = FarmState(
            profile = FarmProfileInfo(level = 1, exp = 0, exp_next = 50, unlocked_plots = 4, coins = 100, trees_left = 5),
            plots = List(6) { FarmPlotInfo(idx = it, unlocked = it < 4) },
            inv = listOf(FarmInvItem("wheat", 3), FarmInvItem("fertilizer", 1)), inv_cap = 50,
            tasks = farmTasks, crops = farmCrops, decors = farmDecors,
            merchant = FarmMerchantInfo("wheat", 6, "watermelon", 12),
            news = listOf(FarmNewsInfo(1, "farm", "欢迎来到你的小庄园！先在空地上种下小麦吧。", now())),
            event = FarmEventInfo(1, "lost_cat", "迷路的小猫", "一只小猫在田埂边喵喵叫，好像饿坏了。",
                listOf(FarmEventChoiceInfo("feed", "喂它（🪙5）"), FarmEventChoiceInfo("leave", "让它走吧"))),
        )

        fun day() = ((now() - born) / 86400 + 1).toInt()
        fun qty(item: String) = s.inv.firstOrNull { it.item == item }?.qty ?: 0
        fun add(item: String, n: Int) {
            val q = qty(item) + n
            s = s.copy(inv = if (s.inv.any { it.item == item }) s.inv.map { if (it.item == item) it.copy(qty = q) else it }.filter { it.qty > 0 }
                else s.inv + FarmInvItem(item, q))
        }
        fun pay(coins: Long): Boolean = (s.profile.coins >= coins).also { if (it) s = s.copy(profile = s.profile.copy(coins = s.profile.coins - coins)) }
        fun news(text: String) { s = s.copy(news = (s.news + FarmNewsInfo(nextId++, "farm", text, now())).takeLast(20)) }
        fun write(author: String, text: String) { diary += FarmDiaryItem(nextId++, day(), author, text, false, now()) }
        fun plot(idx: Int, f: (FarmPlotInfo) -> FarmPlotInfo) { s = s.copy(plots = s.plots.map { if (it.idx == idx) f(it) else it }) }
        fun task(key: String) { s = s.copy(tasks = s.tasks.map { if (it.key == key) it.copy(progress = it.progress + 1) else it }) }

        /** Experience and coins; each full exp_next is a level up that unlocks one more plot. */
        fun gain(exp: Int, coins: Long = 0) {
            var p = s.profile.copy(exp = s.profile.exp + exp, coins = s.profile.coins + coins)
            while (p.exp >= p.exp_next) {
                p = p.copy(level = p.level + 1, exp = p.exp - p.exp_next, exp_next = p.exp_next + 50, unlocked_plots = minOf(p.unlocked_plots + 1, s.plots.size))
                news("升到 Lv.${p.level} 啦，解锁了一块新地！")
            }
            s = s.copy(profile = p, plots = s.plots.map { it.copy(unlocked = it.idx < p.unlocked_plots) })
        }

        /** Watering cuts a third off the time left. */
        fun water(p: FarmPlotInfo): String? = when {
            p.crop.isEmpty() -> "这块地还没种东西"
            p.watered_at > 0 -> "已经浇过水了"
            else -> { val now = now(); plot(p.idx) { it.copy(watered_at = now, mature_at = now + (it.mature_at - now).coerceAtLeast(0) * 2 / 3) }; task("water"); null }
        }

        fun fert(p: FarmPlotInfo): String? = when {
            p.crop.isEmpty() -> "这块地还没种东西"
            p.fertilized -> "已经施过肥了"
            qty("fertilizer") < 1 -> "没有肥料了，去商店买一些吧"
            else -> { add("fertilizer", -1); plot(p.idx) { it.copy(fertilized = true) }; null }
        }

        /** The state as the app sees it: clock, day, season, weather and each plot's progress. */
        fun view(): FarmState {
            val now = now(); val day = day(); val season = (day - 1) / 7 % 4
            if (day != taskDay) { taskDay = day; s = s.copy(tasks = farmTasks) }
            return s.copy(server_now = now, farm_day = day, season = season, season_name = listOf("春", "夏", "秋", "冬")[season],
                weather = listOf("晴", "多云", "小雨")[day % 3],
                plots = s.plots.map { p -> if (p.crop.isEmpty()) p else p.copy(mature = now >= p.mature_at, thirsty = p.watered_at == 0L && now < p.mature_at,
                    progress = ((now - p.planted_at).toDouble() / (p.mature_at - p.planted_at).coerceAtLeast(1)).coerceIn(0.0, 1.0)) })
        }
    }
}

fun GatewayStandIn.farmRoutes() {
    fun farmOf(token: String?) = account(token)?.let { farm.of(it.first) }
    val noLogin = "登录已失效，请重新登录"
    /** An action on the caller's farm: [apply] changes it, or returns why it can't be done. */
    fun act(path: String, apply: (GatewayStandIn.Call, FarmWorld.Farm) -> String?) = route("POST", "api/farm/$path") { call ->
        val f = farmOf(call.field("id_token")) ?: return@route error(401, noLogin)
        synchronized(f) { apply(call, f)?.let { error(400, it) } ?: ok(f.view()).also { f.s = f.s.copy(msg = "") } }
    }
    fun FarmWorld.Farm.plotAt(call: GatewayStandIn.Call) = s.plots.firstOrNull { it.idx == call.body(FarmPlotBody.serializer()).plot }

    route("GET", "api/farm/state") { call ->
        val f = farmOf(call.query("id_token")) ?: return@route error(401, noLogin)
        synchronized(f) { ok(f.view()) }
    }
    act("plant") { call, f ->
        val b = call.body(FarmPlantBody.serializer())
        val p = f.s.plots.firstOrNull { it.idx == b.plot } ?: return@act "没有这块地"
        val crop = farmCrops.firstOrNull { it.id == b.seed_id } ?: return@act "没有这种作物"
        when {
            !p.unlocked -> "这块地还没解锁"
            p.crop.isNotEmpty() -> "这块地已经种上了"
            f.qty(crop.id) < 1 -> "没有${crop.name}种子了，先去商店买吧"
            else -> {
                val now = farm.now()
                f.add(crop.id, -1); f.task("plant")
                f.plot(p.idx) { FarmPlotInfo(idx = it.idx, unlocked = true, crop = crop.id, planted_at = now, mature_at = now + crop.mature_m * 60L) }
                null
            }
        }
    }
    act("water") { call, f -> f.water(f.plotAt(call) ?: return@act "没有这块地") }
    act("fertilize") { call, f -> f.fert(f.plotAt(call) ?: return@act "没有这块地") }
    act("water_all") { _, f ->
        val ps = f.s.plots.filter { it.crop.isNotEmpty() && it.watered_at == 0L }
        if (ps.isEmpty()) "没有需要浇水的地" else { ps.forEach { f.water(it) }; null }
    }
    act("fertilize_all") { _, f ->
        val ps = f.s.plots.filter { it.crop.isNotEmpty() && !it.fertilized }
        when {
            ps.isEmpty() -> "没有需要施肥的地"
            f.qty("fertilizer") < 1 -> "没有肥料了，去商店买一些吧"
            else -> { ps.forEach { f.fert(it) }; null }
        }
    }
    act("harvest") { call, f ->
        val p = f.plotAt(call) ?: return@act "没有这块地"
        val crop = farmCrops.firstOrNull { it.id == p.crop } ?: return@act "这块地还没种东西"
        val n = if (p.fertilized) crop.`yield` * 3 / 2 else crop.`yield`
        when {
            farm.now() < p.mature_at -> "${crop.name}还没成熟"
            f.s.inv.sumOf { it.qty } + n > f.s.inv_cap -> "仓库满了，先卖掉一些吧"
            else -> {
                f.add(crop.id, n); f.task("harvest"); f.gain(crop.exp)
                f.plot(p.idx) { FarmPlotInfo(idx = it.idx, unlocked = it.unlocked) }
                f.s = f.s.copy(msg = "收获了${crop.name}×$n"); null
            }
        }
    }
    act("chop") { _, f ->
        if (f.s.profile.trees_left < 1) return@act "树已经砍光了"
        f.s = f.s.copy(profile = f.s.profile.copy(trees_left = f.s.profile.trees_left - 1), msg = "砍到木材×3")
        f.add("wood", 3); f.gain(1); null
    }
    act("buy_seed") { call, f ->
        val b = call.body(FarmBuySeedBody.serializer())
        val m = f.s.merchant
        val price = when {
            b.seed_id == "fertilizer" -> 5
            m != null && b.seed_id == m.discount_seed -> m.discount_price
            else -> farmCrops.firstOrNull { it.id == b.seed_id }?.seed_price ?: return@act "没有这种种子"
        }
        when {
            b.qty < 1 -> "数量不对"
            !f.pay(price.toLong() * b.qty) -> "金币不足"
            else -> { f.add(b.seed_id, b.qty); null }
        }
    }
    act("sell") { call, f ->
        val b = call.body(FarmSellBody.serializer())
        val m = f.s.merchant
        val price = when {
            m != null && b.item == m.buy_item -> m.buy_price
            b.item == "wood" -> 6
            else -> farmCrops.firstOrNull { it.id == b.item }?.sell_price ?: return@act "这个不能卖"
        }
        val n = if (b.qty == 0) f.qty(b.item) else b.qty   // 0 = 全部
        if (n < 1 || f.qty(b.item) < n) return@act "库存不足"
        f.add(b.item, -n); f.gain(0, price.toLong() * n)
        f.s = f.s.copy(msg = "卖出${n}件，得到🪙${price * n}"); null
    }
    act("exchange_shells") { call, f ->
        val n = call.body(FarmExchangeShellsBody.serializer()).shells
        when {
            n < 1 -> "数量不对"
            !f.pay(200L * n) -> "金币不足"
            else -> { f.s = f.s.copy(msg = "兑换了${n}个贝壳"); null }
        }
    }
    act("task_claim") { call, f ->
        val t = f.s.tasks.firstOrNull { it.key == call.body(FarmTaskBody.serializer()).task_key } ?: return@act "没有这个任务"
        when {
            t.claimed -> "已经领过了"
            t.progress < t.target -> "任务还没完成"
            else -> {
                f.s = f.s.copy(tasks = f.s.tasks.map { if (it.key == t.key) it.copy(claimed = true) else it })
                if (t.reward_qty > 0) f.add(t.reward_item, t.reward_qty)
                f.gain(t.reward_exp, t.reward_coins.toLong()); null
            }
        }
    }
    act("keeper") { call, f ->
        val c = characters[call.body(FarmKeeperBody.serializer()).character_id] ?: return@act "角色不存在"
        f.s = f.s.copy(keeper = FarmKeeperInfo(c.id, c.name, c.portrait))
        f.news("${c.name} 成为了你的庄园管家")
        f.write("ai", "今天起由我来照看庄园啦。地里有 ${f.s.plots.count { it.crop.isNotEmpty() }} 块田种着作物，我会按时浇水施肥的。")
        null
    }
    act("event_choose") { call, f ->
        val b = call.body(FarmEventChooseBody.serializer())
        val ev = f.s.event?.takeIf { it.id == b.event_id } ?: return@act "这个事件已经结束了"
        val c = ev.choices.firstOrNull { it.key == b.choice } ?: return@act "没有这个选项"
        if (c.key == "feed" && !f.pay(5)) return@act "金币不足"
        f.s = f.s.copy(event = null, msg = "你选择了：${c.label}")
        if (c.key == "feed") { f.gain(8); f.news("${ev.title}吃饱后在田边打了个盹") }
        null
    }
    act("diary") { call, f ->
        val text = call.body(FarmDiaryWriteBody.serializer()).text.trim()
        if (text.isEmpty()) "日记不能为空" else { f.write("user", text); f.s = f.s.copy(diary_today = true); null }
    }
    route("GET", "api/farm/diary") { call ->
        val f = farmOf(call.query("id_token")) ?: return@route error(401, noLogin)
        val page = call.query("page")?.toIntOrNull() ?: 0
        synchronized(f) {
            val all = f.diary.sortedByDescending { it.id }
            ok(FarmDiaryPage(all.drop(page * 5).take(5), all.size > (page + 1) * 5))
        }
    }
    route("POST", "api/farm/diary_fav") { call ->
        val f = farmOf(call.field("id_token")) ?: return@route error(401, noLogin)
        val id = call.body(FarmDiaryFavBody.serializer()).id
        synchronized(f) {
            val i = f.diary.indexOfFirst { it.id == id }
            if (i < 0) error(404, "日记不存在") else { f.diary[i] = f.diary[i].copy(favorited = !f.diary[i].favorited); ok(FarmOk(true)) }
        }
    }
    act("decor_exchange") { call, f ->
        val d = farmDecors.firstOrNull { it.id == call.body(FarmExchangeBody.serializer()).decor_id } ?: return@act "没有这个装饰"
        if (d.cost.any { (k, v) -> (if (k == "coins") f.s.profile.coins else f.qty(k).toLong()) < v }) return@act "材料不足"
        d.cost.forEach { (k, v) -> if (k == "coins") f.pay(v.toLong()) else f.add(k, -v) }
        f.s = f.s.copy(decor = f.s.decor + FarmDecorPlaced(d.id, -1, "user"), msg = "换到了${d.name}"); null
    }
    act("decor_place") { call, f ->
        val b = call.body(FarmDecorPlaceBody.serializer())
        val i = f.s.decor.indexOfFirst { it.decor_id == b.decor_id && it.slot < 0 }
        when {
            i < 0 -> "还没有这个装饰，先去兑换吧"
            b.slot !in 0..3 -> "这个位置不能摆放"
            f.s.decor.any { it.slot == b.slot } -> "这个位置已经有装饰了"
            else -> { f.s = f.s.copy(decor = f.s.decor.mapIndexed { j, d -> if (j == i) d.copy(slot = b.slot) else d }); null }
        }
    }
}
