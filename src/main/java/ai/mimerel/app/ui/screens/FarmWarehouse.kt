/*
 * Draws the farm's warehouse and shop as bottom sheets in a warm wood style. FarmSheetPanel
 * supplies the dimmed backdrop and the framed panel with a title bar and close button. Both sheets
 * put a coins and shells strip at the top and then a scrolling column of FarmSheetCard rows. The
 * warehouse builds its rows from the inventory joined with the crop table, and the shop builds its
 * rows from the crop list. Every action leaves through the callbacks (onSell, onBuySeed,
 * onExchangeShells), and busy and coins are passed to each row composable.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmCropInfo
import ai.mimerel.app.data.FarmState
import ai.mimerel.app.ui.components.pressBounce
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ════════════════════════════ 仓库/商店弹窗 ════════════════════════════ */

// 暖木农场面板配色
val FarmPanelCream = Color(0xFFFFF6E3)
/**
 * The wood tone is reused with lower alpha: 0.55 for card borders and 0.14 for the coin strip
 * behind the header.
 */
val farmPanelWood = Color(0xFF9C6B3F)
val FarmPanelWoodDark = Color(0xFF6E4626)
val farmPanelText = Color(0xFF5B4632)
val farmPanelTextSub = Color(0xFF9A8068)

/** 物品 ID 映射到图片资源，未知物品回退为幼苗图。*/
internal fun farmItemImageRes(item: String): Int {
    // Crop ids and item ids share this lookup, so a seed entry keyed by its crop id gets the crop
    // picture. An id not listed here, such as a new crop, gets the sprout picture.
    return when (item) {
        "wood" -> ai.mimerel.app.R.drawable.farm_item_wood
        "fertilizer" -> ai.mimerel.app.R.drawable.farm_item_fertilizer
        "sunflower" -> ai.mimerel.app.R.drawable.farm_crop_sunflower
        "strawberry" -> ai.mimerel.app.R.drawable.farm_crop_strawberry
        "wheat" -> ai.mimerel.app.R.drawable.farm_crop_wheat
        "maple" -> ai.mimerel.app.R.drawable.farm_crop_maple
        "wintersweet" -> ai.mimerel.app.R.drawable.farm_crop_wintersweet
        "watermelon" -> ai.mimerel.app.R.drawable.farm_crop_watermelon
        "durian" -> ai.mimerel.app.R.drawable.farm_crop_durian
        "dragonfruit" -> ai.mimerel.app.R.drawable.farm_crop_dragonfruit
        "memory_rose" -> ai.mimerel.app.R.drawable.farm_crop_memory_rose
        else -> ai.mimerel.app.R.drawable.farm_crop_sprout
    }
}

/** 通用木框卡片容器 */
@Composable
fun FarmSheetCard(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // The caller's modifier comes first. Shadow comes before clip so the shadow is not clipped
    // away. Border follows background so it draws on top, and padding comes last so content sits
    // inside the border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(3.dp, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFFFFBEE))
            .border(2.dp, farmPanelWood.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** 商店/弹窗里的小圆字按钮 */
@Composable
fun FarmSheetButton(label: String, color: Color, enabled: Boolean = true, onClick: () -> Unit) {
    // When enabled, the gradient runs from the colour lightened by 0.12 per channel (capped at 1)
    // down to the colour itself, e.g. a red channel of 0.95 becomes 1.0 at the top. When disabled,
    // it is a flat grey.
    val baseBg = if (enabled) Brush.verticalGradient(listOf(Color(red = (color.red + 0.12f).coerceAtMost(1f), green = (color.green + 0.12f).coerceAtMost(1f), blue = (color.blue + 0.12f).coerceAtMost(1f)), color)) else SolidColor(Color(0xFFD8D0C4))
    // The border is the colour darkened by 0.18 per channel and floored at 0, so a channel of 0.1
    // becomes 0.
    val border = if (enabled) Color(red = (color.red - 0.18f).coerceAtLeast(0f), green = (color.green - 0.18f).coerceAtLeast(0f), blue = (color.blue - 0.18f).coerceAtLeast(0f)) else Color(0xFFB8B0A2)
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .shadow(3.dp, shape)
            .clip(shape)
            .background(baseBg)
            .border(2.dp, border, shape)
            .pressBounce()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text = label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** 底部弹窗容器：暖木配色，点击遮罩关闭 */
@Composable
fun FarmSheetPanel(title: String, onClose: () -> Unit, tall: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)
    // The full-screen scrim takes every tap outside the panel and calls onClose.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).clickable(onClick = onClose)) {
        // tall fixes the panel at 80% of the screen height so callers can fill it with a weighted
        // column. Otherwise the panel wraps its content.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().then(if (tall) Modifier.fillMaxHeight(0.8f) else Modifier).shadow(14.dp, shape).clip(shape)
            .border(5.dp, FarmPanelWoodDark, shape)
            .background(Brush.verticalGradient(listOf(FarmPanelCream, Color(0xFFF3E0B9))))
            // 面板本身吃掉点击，避免穿透到遮罩
            .clickable(enabled = false) {}
            .navigationBarsPadding().padding(horizontal = 18.dp, vertical = 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Brush.verticalGradient(listOf(farmPanelWood, FarmPanelWoodDark))).border(2.dp, Color(0xFF4A2E18), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 7.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = "🌾", fontSize = 14.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(text = title, color = Color(0xFFFFE9B8), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
                Spacer(Modifier.width(10.dp))
                // This button calls the same onClose as the scrim, so both paths close the sheet
                // the same way.
                Box(Modifier.size(34.dp).clip(CircleShape).shadow(3.dp, CircleShape).background(Brush.verticalGradient(listOf(farmPanelWood, FarmPanelWoodDark))).border(2.dp, Color(0xFF4A2E18), CircleShape).pressBounce().clickable(onClick = onClose), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Close, contentDescription = "关闭", modifier = Modifier.size(18.dp), tint = Color(0xFFFFE9B8))
                }
            }
            Spacer(Modifier.height(12.dp))
            // Content runs in the panel's ColumnScope, which is what lets the sheets below use
            // weight(1f).
            content()
        }
    }
}

/* ════════════════════════════ 仓库表 ════════════════════════════ */

@Composable
fun FarmWarehouseSheet(state: FarmState, cropById: Map<String, FarmCropInfo>, busy: Boolean, onClose: () -> Unit, onSell: (String, Int) -> Unit) {
    // Quantities are summed over every inventory entry, including seeds and fertilizer, not just
    // sellable goods.
    val usedCap = state.inv.sumOf { it.qty }
    // The warning shows from 90% of capacity, e.g. cap 100 and 90 items used. If inv_cap is 0, the
    // condition is always true.
    val full = usedCap >= state.inv_cap * 0.9
    FarmSheetPanel("🎒 仓库 $usedCap/${state.inv_cap}", onClose, tall = true) {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(farmPanelWood.copy(alpha = 0.14f)).padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "🪙 金币 ${state.profile.coins}", color = FarmPanelWoodDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // Shells are read from Api.shells rather than from the farm state passed in.
            Text(text = "🐚 贝壳 ${Api.shells}", color = FarmPanelWoodDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        if (full) {
            Text(text = "⚠️ 仓库快满了，收获可能失败，先卖掉一些水果吧", color = Color(0xFFD97706), fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
        }
        // weight(1f) gives the list the rest of the fixed-height panel, so only the list scrolls
        // while the header and warning stay put.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {

        Text(text = "出售水果/木材换金币", color = farmPanelTextSub, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Each entry is matched to crop info first. If it is not a crop and its id is "wood", info
        // with a sell price of 6 is built for it. Any other item is dropped. Entries with zero
        // quantity are then removed, leaving (info, qty, id) triples.
        val sellables = state.inv.mapNotNull { e -> cropById[e.item]?.let { Triple(it, e.qty, e.item) } ?: if (e.item == "wood") Triple(FarmCropInfo("wood", "木材", sell_price = 6), e.qty, e.item) else null }.filter { it.second > 0 }
        // This checks the list before the price check below.
        if (sellables.isEmpty()) Text(text = "没有可出售的水果，去地里种点什么吧～", modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), color = farmPanelTextSub, fontSize = 12.sp, textAlign = TextAlign.Center)
        sellables.forEach { (crop, qty, item) ->
            if (crop.sell_price <= 0) return@forEach
            FarmSheetCard { WarehouseItemRow(item, qty, crop, busy, onSell) }
            Spacer(Modifier.height(8.dp))
        }
        // Only entries with a positive quantity whose id is a crop or "fertilizer" are kept.
        val storeItems = state.inv.filter { it.qty > 0 && (cropById.containsKey(it.item) || it.item == "fertilizer") }
        // Entries already listed in sellables are removed by id. Every crop entry with a positive
        // quantity is already in sellables, so what is left here is fertilizer.
        val extraItems = storeItems.filter { s -> sellables.none { s.item == it.third } }
        if (extraItems.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(text = "存放的物资", color = farmPanelTextSub, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            extraItems.forEach {
                FarmSheetCard {
                    // The image description falls back to the fertilizer label when the id is not
                    // a crop.
                    Image(painter = painterResource(farmItemImageRes(it.item)), contentDescription = cropById[it.item]?.name ?: "化肥", modifier = Modifier.size(30.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(cropById[it.item]?.let { c -> "${c.name} (种子)" } ?: "化肥", color = farmPanelText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Text("×${it.qty}", color = FarmPanelWoodDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(8.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        }
    }
}

/* ════════════════════════════ 商店表 ════════════════════════════ */

@Composable
fun FarmShopSheet(state: FarmState, busy: Boolean, onClose: () -> Unit, onBuySeed: (String, Int) -> Unit, onExchangeShells: (Int) -> Unit) {
    // Coins are read once and passed to every shop row.
    val coins = state.profile.coins
    FarmSheetPanel("🏪 商店", onClose, tall = true) {
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(farmPanelWood.copy(alpha = 0.14f)).padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = "🪙 金币 $coins", color = FarmPanelWoodDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Text(text = "🐚 贝壳 ${Api.shells}", color = FarmPanelWoodDark, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        Text(text = "种子商店（金币购买）", color = farmPanelTextSub, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // Only crops with a positive seed price are offered, in the order of state.crops.
        state.crops.filter { it.seed_price > 0 }.forEach { crop ->
            FarmSheetCard { ShopSeedRow(crop, busy, coins, onBuySeed) }
            Spacer(Modifier.height(8.dp))
        }
        // The fertilizer row is always shown, whatever the crop list holds, and it reuses the seed
        // purchase callback.
        FarmSheetCard { ShopFertilizerRow(busy, coins, onBuySeed) }
        Spacer(Modifier.height(12.dp))
        Text(text = "金币兑贝壳", color = farmPanelTextSub, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        // The exchange row reports only an amount through onExchangeShells.
        FarmSheetCard { ShellExchangeRow(coins, busy, onExchangeShells) }
        Spacer(Modifier.height(10.dp))
        }
    }
}
