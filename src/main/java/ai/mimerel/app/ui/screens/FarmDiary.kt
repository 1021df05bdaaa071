/*
 * Shows a scrollable diary sheet whose entries are fetched page by page from the gateway, with a
 * draft box at the bottom for writing a new entry. FarmDiarySheet holds the entry list, page
 * cursor, more flag and loading flag. loadPage is the only code that fills them: it runs for page
 * 0 on entry, for the next page on tap, and again for page 0 after a write finishes. FarmDiaryCard
 * draws one entry and passes favourite and share taps back up to the sheet.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmDiaryItem
import ai.mimerel.app.data.FarmRepo
import ai.mimerel.app.ui.components.pressBounce
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 庄园日记 Sheet：管家(AI)日记 + 用户手写日记，支持收藏、分页加载、分享与写入。
 */
@Composable
fun FarmDiarySheet(
    keeperName: String,
    busy: Boolean,
    onClose: () -> Unit,
    onFav: (Long) -> Unit,
    onWrite: (String, () -> Unit) -> Unit,   // (text, onDone)
    onShare: (String) -> Unit,               // 分享日记正文
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // A snapshot state list, so adding, clearing or replacing an element recomposes the sheet.
    // Entries are swapped for copies rather than changed in place.
    val items = remember { mutableStateListOf<FarmDiaryItem>() }
    var more by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    // The loading guard drops overlapping calls, such as a second tap on the footer while a fetch
    // runs. reset clears the list only after the request returns, so a failed refresh keeps the
    // old entries. page advances only on success, so a failed page + 1 request is asked for again
    // on the next tap.
    suspend fun loadPage(next: Int, reset: Boolean) {
        if (loading) return
        loading = true
        try {
            val t = FarmRepo.token()
            // With no token this returns silently, and finally still clears loading.
            if (t.isEmpty()) return
            val r = Api.gateway.farmDiaryList(t, next)
            if (reset) items.clear()
            items.addAll(r.items)
            more = r.more
            page = next
        } catch (_: Exception) { Toast.makeText(ctx, "日记加载失败，请稍后再试", Toast.LENGTH_SHORT).show() } finally { loading = false }
    }
    // Keyed on Unit, so the first page loads once each time the sheet enters composition.
    LaunchedEffect(Unit) { loadPage(0, true) }
    FarmSheetPanel("庄园日记", onClose, true) {
        Column(Modifier.weight(1f)) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // The empty hint waits until loading is false, so it does not flash during the
                // first fetch.
                if (items.isEmpty() && !loading) Box(Modifier.fillMaxWidth().padding(vertical = 36.dp), contentAlignment = Alignment.Center) {
                    Text("还没有日记，写下第一篇吧 ✍️", color = farmPanelTextSub, fontSize = 13.sp)
                }
                // The favourite handler looks up the entry by equality and replaces it with a
                // flipped copy before reporting the id. If indexOf gives -1 because the list was
                // reloaded meanwhile, only onFav runs.
                items.forEach { item ->
                    FarmDiaryCard(item, keeperName,
                        onFav = { val i = items.indexOf(item); if (i >= 0) items[i] = item.copy(favorited = !item.favorited); onFav(item.id) },
                        onShare = { onShare(item.text) })
                    Spacer(Modifier.height(10.dp))
                }
                // The footer appears only while the last response reported more. It shows a
                // spinner during any load, including a full refresh.
                if (more) {
                    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = farmPanelWood, strokeWidth = 2.dp)
                        else Text("加载更早的日记", Modifier.pressBounce().clickable { scope.launch { loadPage(page + 1, false) } },
                            color = farmPanelWood, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                // An edit that would exceed 500 characters is rejected whole. A paste that would
                // make the text 501 long leaves the draft unchanged.
                OutlinedTextField(value = draft, onValueChange = { if (it.length <= 500) draft = it },
                    modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp), maxLines = 3,
                    textStyle = TextStyle(fontSize = 13.sp, color = farmPanelText),
                    placeholder = { Text("写下今天的庄园日记…", color = farmPanelTextSub, fontSize = 13.sp) },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color(0xFFFFFBEE), unfocusedContainerColor = Color(0xFFFFFBEE),
                        cursorColor = farmPanelWood,
                        focusedBorderColor = farmPanelWood, unfocusedBorderColor = farmPanelWood.copy(alpha = 0.5f)))
                Spacer(Modifier.width(8.dp))
                // Enabled only when not busy and the draft has some non-whitespace character.
                FarmSheetButton("写入", Color(0xFF6FB57E), !busy && draft.isNotBlank()) {
                    // The draft is cleared before onWrite, so the same text cannot be submitted
                    // twice. When the write finishes, onDone waits 300 ms and reloads page 0 with
                    // reset, which replaces every loaded page with the first one.
                    val text = draft.trim(); draft = ""
                    onWrite(text) { scope.launch { delay(300); loadPage(0, true) } }
                }
            }
        }
    }
}

/**
 * Renders one entry. It owns no state, and taps go out through onFav and onShare.
 */
@Composable
private fun FarmDiaryCard(item: FarmDiaryItem, keeperName: String, onFav: () -> Unit, onShare: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().shadow(3.dp, RoundedCornerShape(16.dp)).clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFFFFBEE)).border(2.dp, farmPanelWood.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only author "ai" gets the keeper label, falling back to 管家 when keeperName is empty.
            // Any other author value is shown as the user's own entry.
            val tag = if (item.author == "ai") "🪶 ${if (keeperName.isEmpty()) "管家" else keeperName}的日记" else "✍️ 我的日记"
            Text(tag, color = farmPanelWood, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(6.dp))
            Text("庄园第${item.farm_date}天", color = farmPanelTextSub, fontSize = 10.sp)
            Spacer(Modifier.weight(1f))
            // The share link exists only on "ai" entries, so user-written entries cannot be shared
            // from here.
            if (item.author == "ai") {
                Text("分享给TA", Modifier.pressBounce().clickable { onShare() }, color = Color(0xFF6FB57E), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
            }
            // Reads item.favorited, which the sheet's local copy already flipped, so the star
            // changes on tap.
            Text(if (item.favorited) "⭐" else "☆", Modifier.pressBounce().clickable { onFav() }, fontSize = 16.sp)
        }
        Spacer(Modifier.height(6.dp))
        Text(item.text, color = farmPanelText, fontSize = 13.sp, lineHeight = 20.sp)
    }
}
