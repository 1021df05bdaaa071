/*
 * Shows a grid of public characters with a collapsible name search and pull-to-refresh. Of the
 * given list, HomeScreen keeps only characters whose status is "ready" and whose owner is empty,
 * puts female ones first, and then narrows them by the typed query. The query, search-open and
 * refreshing flags live only in this composable; refreshing runs the caller's suspend onRefresh in
 * a coroutine tied to the composition. Each remaining character becomes a CharacterCard, which
 * loads its portrait from the gateway and passes taps back through onOpenCharacter.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Character
import ai.mimerel.app.ui.components.MosaicGradient
import ai.mimerel.app.ui.components.enterOnce
import ai.mimerel.app.ui.components.pressBounce
import ai.mimerel.app.ui.theme.glass
import ai.mimerel.app.ui.theme.skyBlue
import ai.mimerel.app.ui.theme.textSub
import ai.mimerel.app.ui.theme.textWarm
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * 角色广场：角色卡片网格(竖长卡 4:5，肖像裁切 + 名字) + 搜索 + 下拉刷新。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    characters: List<Character>,
    onOpenCharacter: (Character) -> Unit,
    onRefresh: suspend () -> Unit = {},
) {
    // Held with remember, not rememberSaveable, so the text is lost whenever HomeScreen leaves
    // composition.
    var query by remember { mutableStateOf("") }
    // Collapsing the bar does not clear query, so the grid stays filtered by it while the field is
    // hidden.
    var searchOpen by remember { mutableStateOf(false) }   // 搜索默认收起，点放大镜才展开
    // This flag alone drives the pull-to-refresh indicator; nothing outside this composable can
    // set it.
    var refreshing by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when HomeScreen leaves composition, and the finally
    // block still resets refreshing.
    val scope = rememberCoroutineScope()
    // 广场只展示公共预设(ready 且无主人)
    val all = characters.filter { it.status == "ready" && it.owner.isEmpty() }
        .sortedBy { if (it.gender == "female") 0 else 1 }   // 女角恒排男角之前
    Box(Modifier.fillMaxSize()) {
        // Drawn first inside the Box, so the gradient sits behind everything in the Column.
        MosaicGradient(Modifier.fillMaxSize(), 0)
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // —— 顶栏：标题 + 右侧放大镜(点击切换搜索条的展开/收起) ——
            Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "幻境密语", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                )
                // The weighted spacer takes all free width, which pushes the search button to the
                // right edge.
                Spacer(Modifier.weight(1f))
                // Clipping comes before background so the highlight is a circle; the tint and the
                // icon color both follow searchOpen.
                Box(
                    Modifier.size(36.dp).clip(CircleShape)
                        .background(if (searchOpen) skyBlue.copy(alpha = 0.25f) else Color.Transparent)
                        .pressBounce()
                        .clickable { searchOpen = !searchOpen },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Search, "搜索", Modifier.size(22.dp),
                        tint = if (searchOpen) skyBlue else Color.White)
                }
            }
            // 展开的搜索输入条(玻璃；收起时不占位)
            if (searchOpen) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp).glass(16.dp, alpha = 0.78f)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Search, null, Modifier.size(20.dp), tint = textSub)
                    Spacer(Modifier.width(8.dp))
                    // decorationBox shows the placeholder only while query is empty, then calls
                    // inner(); without that call no editable field would be drawn.
                    BasicTextField(
                        value = query, onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = textWarm, fontSize = 15.sp),
                        singleLine = true,
                        decorationBox = { inner ->
                            if (query.isEmpty()) Text("搜索角色…", color = textSub, fontSize = 15.sp)
                            inner()
                        },
                    )
                }
            }
            // Small gap between the top bar (or the search bar) and the grid.
            Spacer(Modifier.height(2.dp))

            // —— 角色网格 + 下拉刷新 ——
            val list = all.filter { query.isEmpty() || it.name.contains(query) }
            // 屏宽 > 600dp 时按最小 150dp 自适应列数，否则固定两列
            val wide = LocalConfiguration.current.screenWidthDp > 600
            // Filtering is a case-sensitive substring match on name, redone on every
            // recomposition, and an empty query shows all. refreshing is set before launch so the
            // spinner appears at once, and finally clears it even if onRefresh throws or is
            // cancelled.
            PullToRefreshBox(refreshing, onRefresh = {
                refreshing = true
                scope.launch { try { onRefresh() } finally { refreshing = false } }
            }, modifier = Modifier.weight(1f)) {
                // On wide screens the adaptive cells fit as many columns of at least 150dp as the
                // width allows. On a 700dp screen, 676dp remain after padding, and (676 + 10) /
                // (150 + 10) gives four columns.
                LazyVerticalGrid(
                    if (wide) GridCells.Adaptive(minSize = 150.dp) else GridCells.Fixed(2),
                    contentPadding = PaddingValues(12.dp, 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys must be unique within the grid, so two characters with the same id
                    // would fail. The index is passed only to stagger each card's entry animation.
                    itemsIndexed(list, key = { _, ch -> "grid_" + ch.id }) { i, ch ->
                        CharacterCard(ch, index = i, onClick = { onOpenCharacter(ch) })
                    }
                }
            }
        }
    }
}

/**
 * Draws one glass card: a portrait clipped to a 4:5 rounded frame, with the name below it. The
 * entry delay restarts every eight cards, so index 10 waits (10 % 8) * 45 = 90 ms, and no card
 * waits more than 315 ms.
 */
@Composable
fun CharacterCard(c: Character, index: Int = 0, onClick: () -> Unit) {
    // 进场动画以 id 作键，延迟按位置错开
    Column(Modifier.enterOnce("card_" + c.id, delayMs = (index % 8) * 45L)
        .glass(18.dp, alpha = 0.72f).padding(6.dp)
        .pressBounce().clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 肖像按 4:5 裁切填满
        Box(Modifier.fillMaxWidth().aspectRatio(0.8f).clip(RoundedCornerShape(20.dp))) {
            // All leading slashes are removed from the portrait path before it is appended to
            // gatewayUrl. Crop fills the 0.8 aspect box, and the name doubles as the content
            // description.
            AsyncImage(Api.gatewayUrl + c.portrait.trimStart('/'), c.name, Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop)
        }
        // Long names are cut to a single centered line that ends in an ellipsis.
        Text(c.name, modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
            color = textWarm, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
