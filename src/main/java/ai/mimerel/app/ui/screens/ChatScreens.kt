/*
 * Builds the message list and the one-to-one chat screen, plus the send and voice helpers they
 * call. A text send goes through streamReply, which appends the user's line to ChatStore, streams
 * the gateway reply over HTTP on the IO dispatcher and passes the cleaned text to update helpers
 * as chunks arrive. Hold-to-talk runs startVoiceRec and then finishVoiceRec, which feeds the
 * recorded PCM to AsrStream and sends the recognised text on. Screen state lives in remembered
 * MutableState values handed to these helpers: micRecorder identity tells the seconds loop whether
 * its take is still current, and sending is raised when a send starts.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.R
import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Character
import ai.mimerel.app.data.ChatMessage
import ai.mimerel.app.data.ChatRequest
import ai.mimerel.app.rtc.AsrStream
import ai.mimerel.app.rtc.VoiceRecorder
import ai.mimerel.app.ui.components.MosaicGradient
import ai.mimerel.app.ui.theme.AppConfirmDialog
import ai.mimerel.app.ui.theme.CreamSoft
import ai.mimerel.app.ui.theme.btnPinkA
import ai.mimerel.app.ui.theme.btnPinkB
import ai.mimerel.app.ui.theme.creamBg
import ai.mimerel.app.ui.theme.glassFlat
import ai.mimerel.app.ui.theme.pinkDeep
import ai.mimerel.app.ui.theme.pinkPrimary
import ai.mimerel.app.ui.theme.pinkSoft
import ai.mimerel.app.ui.theme.skyDeep
import ai.mimerel.app.ui.theme.skySoft
import ai.mimerel.app.ui.theme.textSub
import ai.mimerel.app.ui.theme.textWarm
import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/** 消息 tab：农事新消息 + 聊过天的角色（最后一句、时间、未读数） */
@Composable
fun ChatListScreen(characters: List<Character>, onOpen: (Character) -> Unit, onFarmNews: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        MosaicGradient(Modifier.fillMaxSize(), variant = 3)
        Column(Modifier.fillMaxSize()) {
            Text("消息", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // 农场播报的虚拟会话，固定在最上
                item(key = ChatStore.FARM_NEWS_ID) {
                    // Null when the farm news history is empty; the row then shows the fixed hint
                    // and no time.
                    val last = ChatStore.histories[ChatStore.FARM_NEWS_ID]?.lastOrNull()
                    ChatRow({ Image(painterResource(R.drawable.farm_icon_nav), null, Modifier.size(30.dp)) },
                        "农事新消息", last?.text ?: "农场里的新鲜事会在这里告诉你", last?.ts,
                        ChatStore.unread[ChatStore.FARM_NEWS_ID] ?: 0) {
                        // Unread is cleared before navigating, so the badge is gone on return.
                        ChatStore.unread.remove(ChatStore.FARM_NEWS_ID); onFarmNews()
                    }
                }
                // Compose requires keys in one list to be unique, so FARM_NEWS_ID must never equal
                // a character id and no two characters may share one.
                items(characters.size, key = ItemKeyAt({ (it as Character).id }, characters),
                    contentType = ItemContentTypeAt(NoContentType, characters)) { i ->
                    val c = characters[i]
                    val last = ChatStore.histories[c.id]?.lastOrNull()
                    ChatRow({
                        // gatewayUrl ends with a slash, so trimStart drops the portrait's leading
                        // ones: "/img/a.png" becomes the gateway plus "img/a.png", with no double
                        // slash.
                        AsyncImage(Api.gatewayUrl + c.portrait.trimStart('/'), null, Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop)
                    }, c.name, last?.text.orEmpty(), last?.ts, ChatStore.unread[c.id] ?: 0) { onOpen(c) }
                }
                // The hint appears only with no characters; the farm news row still sits above it.
                if (characters.isEmpty()) item {
                    Text("还没有聊过天，去主页找 TA 说说话吧～", color = textSub, fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp), textAlign = TextAlign.Center)
                }
            }
        }
    }
}

@Composable
private fun ChatRow(avatar: @Composable () -> Unit, name: String, preview: String, ts: Long?, unread: Int, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().glassFlat(18.dp, 0.78f).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(48.dp).clip(CircleShape).background(CreamSoft), contentAlignment = Alignment.Center) { avatar() }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, color = textWarm, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // 今天的只显示时分
                if (ts != null) Text(SimpleDateFormat(if (System.currentTimeMillis() - ts < 86_400_000L) "HH:mm" else "MM-dd",
                    Locale.getDefault()).format(Date(ts)), color = textSub, fontSize = 11.sp)
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(preview, color = textSub, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
                // Drawn only for a positive count; a missing unread entry reads as 0 and hides it.
                if (unread > 0) Text("$unread", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 8.dp).clip(CircleShape).background(pinkPrimary)
                        .padding(horizontal = 7.dp, vertical = 2.dp))
            }
        }
    }
}

/** 与一个角色的聊天：记录、发文字（回复流式出现）、按住说话、重播语音、导出/清空、点头像看详情 */
@Composable
fun ChatDetailScreen(character: Character, onBack: () -> Unit, onOpenCharacter: () -> Unit, onLogin: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on character.id, so opening another character takes its own list from ChatStore.of
    // instead of keeping the old one.
    val messages = remember(character.id) { ChatStore.of(character.id) }
    // 流式回复专用客户端：读超时放长，回复可以慢慢流
    val streamHttp = remember { Api.http.newBuilder().readTimeout(120, TimeUnit.SECONDS).build() }
    // True from a send until the reply ends; it disables both the send and the clear button.
    val sending = remember { mutableStateOf(false) }
    // Drives the typing hint under the name; the streamReply helpers raise and end it.
    val streaming = remember { mutableStateOf(false) }
    val showTrialLimitDialog = remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    var voiceMode by remember { mutableStateOf(false) }
    // 按住说话：录音中、PCM 缓冲、秒数、上滑取消、麦克风、等授权后再开录
    val recording = remember { mutableStateOf(false) }
    // Replaced by a new stream at each recording start, so PCM from an earlier take is never sent
    // again.
    val recBuf = remember { mutableStateOf(ByteArrayOutputStream()) }
    val recSecs = remember { mutableStateOf(0) }
    val recCancel = remember { mutableStateOf(false) }
    // The current recorder; startVoiceRec's seconds loop compares it by identity to notice that
    // its take was finished or failed.
    val micRecorder = remember { mutableStateOf<VoiceRecorder?>(null) }
    // True while a press waits on the microphone permission result, which the launcher callback
    // checks.
    val pendingRecStart = remember { mutableStateOf(false) }
    // 消息语音重播
    val ttsPlayer = remember { MediaPlayer() }
    // Index of the bubble whose voice plays; -1 means none, since no item index is negative.
    val playingIdx = remember { mutableStateOf(-1) }
    DisposableEffect(Unit) { ChatDetailDisposable(ttsPlayer, micRecorder) }
    // 打开聊天即清未读（从详情页"发消息"进来也算）
    LaunchedEffect(character.id) { ChatStore.unread.remove(character.id) }
    // 授权到达时手指还按着才开录
    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && pendingRecStart.value) startVoiceRec(scope, recording, recBuf, recSecs, recCancel, micRecorder, ctx,
            character, sending, streaming, messages, streamHttp, showTrialLimitDialog)
    }
    BackHandler(onBack = onBack)
    val listState = rememberLazyListState()
    // Keyed on size and the last message's text, so each streamed chunk that grows the last bubble
    // scrolls to the bottom again.
    LaunchedEffect(messages.size, messages.lastOrNull()?.text) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }

    Box(Modifier.fillMaxSize().background(creamBg)) {
        Column(Modifier.fillMaxSize().imePadding()) {
            // 顶栏：返回、头像与名字（点开看 TA 的详情）、导出、清空
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textWarm) }
                Row(Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).clickable(onClick = onOpenCharacter).padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(Api.gatewayUrl + character.portrait.trimStart('/'), null,
                        Modifier.size(36.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(character.name, color = textWarm, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        if (streaming.value) Text("对方正在输入…", color = textSub, fontSize = 11.sp)
                    }
                }
                IconButton(onClick = { ChatStore.exportAndShareOne(ctx, character) }) {
                    Icon(Icons.Default.Share, "导出聊天记录", tint = skyDeep)
                }
                // Disabled while sending, so the history cannot be cleared while a reply is still
                // being written into it.
                IconButton(onClick = { ChatStore.clear(character.id) }, enabled = !sending.value) {
                    Icon(Icons.Default.DeleteSweep, "清空聊天记录", tint = textSub)
                }
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The index prefix keeps keys unique when two messages share a timestamp: ts 1000
                // at positions 3 and 4 gives "3_1000" and "4_1000".
                items(messages.size, key = ChatItemsKey({ i, m -> "${i}_${m.ts}" }, messages),
                    contentType = ChatItemsContentType(messages)) { i ->
                    val m = messages[i]
                    // This handler runs only from the speaker icon, which MsgBubble shows only
                    // when m.voice is non-empty.
                    MsgBubble(m, playingIdx.value == i) { playTtsClip(ttsPlayer, File(m.voice), i, playingIdx) }
                }
            }
            // 输入栏：文字 / 按住说话 切换
            Row(Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.9f)).padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { voiceMode = !voiceMode }) {
                    Icon(if (voiceMode) Icons.Default.Keyboard else Icons.Default.Mic, if (voiceMode) "键盘输入" else "语音输入", tint = skyDeep)
                }
                if (voiceMode) {
                    Box(Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(22.dp))
                        .background(if (recording.value) pinkSoft else skySoft.copy(alpha = 0.6f))
                        .pointerInput(character.id) {
                            // 上滑超过 60dp 松开即取消
                            val cancelDy = -60.dp.toPx()
                            // awaitEachGesture runs this block once per press, so each
                            // hold-to-talk gesture gets its own voiceRecordGesture call.
                            awaitEachGesture {
                                voiceRecordGesture(ctx, micPermLauncher, cancelDy, scope, recording, recBuf, recSecs, recCancel,
                                    micRecorder, character, sending, streaming, messages, streamHttp, showTrialLimitDialog, pendingRecStart)
                                // Cleared when each press ends, so a permission result that
                                // arrives after release does not start recording.
                                pendingRecStart.value = false
                            }
                        }, contentAlignment = Alignment.Center) {
                        Text(if (recording.value) "松开 发送" else "按住 说话", color = textWarm, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    BasicTextField(input, { input = it },
                        Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).background(creamBg).padding(horizontal = 14.dp, vertical = 11.dp),
                        textStyle = TextStyle(color = textWarm, fontSize = 15.sp), maxLines = 4,
                        decorationBox = { inner ->
                            if (input.isEmpty()) Text("说点什么…", color = textSub, fontSize = 15.sp)
                            inner()
                        })
                    Spacer(Modifier.width(8.dp))
                    // Blank input or a reply in progress disables sending, so a second line waits
                    // until the first reply ends.
                    val canSend = input.isNotBlank() && !sending.value
                    Text("发送", color = if (canSend) Color.White else textSub, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(CircleShape).background(if (canSend) pinkPrimary else pinkSoft)
                            .clickable(enabled = canSend) {
                                // The field empties before the request starts, and only the
                                // trimmed text is stored and sent.
                                val text = input.trim(); input = ""
                                streamReply(scope, sending, streaming, messages, character, streamHttp, showTrialLimitDialog, ctx, text)
                            }.padding(horizontal = 18.dp, vertical = 9.dp))
                }
            }
        }
        // 录音浮层：秒数 + 上滑取消提示
        if (recording.value) {
            Column(Modifier.align(Alignment.Center).clip(RoundedCornerShape(20.dp)).background(Color.Black.copy(alpha = 0.6f))
                .padding(horizontal = 28.dp, vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The microphone turns red once the gesture is in the cancel zone.
                Icon(Icons.Default.Mic, null, Modifier.size(40.dp), tint = if (recCancel.value) Color(0xFFFF5A5A) else Color.White)
                Spacer(Modifier.height(8.dp))
                Text("${recSecs.value}\"", color = Color.White, fontSize = 15.sp)
                Text(if (recCancel.value) "松开手指，取消发送" else "手指上滑，取消发送", color = Color.White, fontSize = 13.sp)
            }
        }
        // 试用消息用完：去注册登录
        if (showTrialLimitDialog.value) {
            // Both buttons close the dialog; only the first also leads to login.
            AppConfirmDialog("试用消息已用完", "注册登录后即可无限畅聊，还能解锁创建虚拟人、关注等更多功能。", "去登录",
                { showTrialLimitDialog.value = false; onLogin() }, { showTrialLimitDialog.value = false })
        }
    }
}

/** 一条消息气泡：自己的在右（粉色），TA 的在左（白色）；带语音的可点喇叭重播 */
@Composable
private fun MsgBubble(m: UiMsg, playing: Boolean, onPlay: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start) {
        // Corners run top-start, top-end, bottom-end, bottom-start: own bubbles get a 4 dp
        // bottom-end corner and the character's a 4 dp bottom-start one, so each points to its
        // side.
        val shape = RoundedCornerShape(18.dp, 18.dp, if (m.mine) 4.dp else 18.dp, if (m.mine) 18.dp else 4.dp)
        // Bubbles stop growing at 280 dp and long text wraps inside.
        Row(Modifier.widthIn(max = 280.dp).clip(shape)
            .background(if (m.mine) Brush.horizontalGradient(listOf(btnPinkA, btnPinkB)) else SolidColor(Color.White))
            .padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // 流式回复的占位还没有字时显示省略号
            Text(m.text.ifEmpty { "…" }, color = if (m.mine) Color.White else textWarm, fontSize = 15.sp, lineHeight = 21.sp,
                modifier = Modifier.weight(1f, fill = false))
            // The speaker appears only for messages with a stored voice path and turns pink while
            // this bubble plays.
            if (m.voice.isNotEmpty()) {
                Spacer(Modifier.width(6.dp))
                Icon(Icons.AutoMirrored.Filled.VolumeUp, "播放语音", Modifier.size(20.dp).clickable(onClick = onPlay),
                    tint = if (playing) pinkDeep else skyDeep)
            }
        }
    }
}

/** 发出一句（文字或识别出的语音）：存进记录，向网关流式要回复，边收边去掉括号动作描写显示 */
internal fun streamReply(scope: CoroutineScope, sending: MutableState<Boolean>, streaming: MutableState<Boolean>,
                         messages: SnapshotStateList<UiMsg>, character: Character?, streamHttp: OkHttpClient,
                         showTrialLimitDialog: MutableState<Boolean>, context: Context, text: String) {
    // With no character nothing is sent or stored.
    val c = character ?: return
    // 带上最近 20 条作上下文
    val history = messages.filter { it.text.isNotEmpty() }.takeLast(20)
        .map { ChatMessage(if (it.mine) "user" else "assistant", it.text) }
    // Set before the coroutine launches, so the send button disables on this frame.
    sending.value = true
    // Appended after history was built, so the new line is not repeated in the context; empty
    // placeholders were filtered out, and with 30 stored messages only the last 20 go.
    ChatStore.append(c.id, UiMsg(true, text))
    scope.launch {
        tickMessageCount(context)
        // IntRef lets the helpers share one mutable index; -1 means no placeholder bubble yet.
        val idx = Ref.IntRef().apply { element = -1 }
        // Keeps the raw reply, brackets included, for re-cleaning and for the error path.
        val sb = StringBuilder()
        try {
            withContext(Dispatchers.IO) {
                // execute blocks, hence Dispatchers.IO; use closes the response on every exit, the
                // early return included.
                streamHttp.newCall(Api.chatStream(ChatRequest(c.id, text, history))).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // Falls back to the status when the body is missing, not JSON or without
                        // detail: a bare 502 gives "HTTP 502".
                        val detail = runCatching { JSONObject(resp.body!!.string()).getString("detail") }.getOrDefault("HTTP ${resp.code}")
                        // trial_limit alone does not throw: the dialog opens on Main and the block
                        // returns with no placeholder and an empty reply.
                        if (detail != "trial_limit") throw Exception(detail)
                        withContext(Dispatchers.Main) { showTrialLimitDialog(showTrialLimitDialog) }
                        return@use
                    }
                    // 回复开始流回才放占位气泡
                    withContext(Dispatchers.Main) { startStreamReply(idx, messages, streaming) }
                    val reader = resp.body!!.charStream()
                    // Up to 256 chars per read; read returns -1 at the end of the stream.
                    val buf = CharArray(256)
                    while (true) {
                        val n = reader.read(buf)
                        if (n < 0) break
                        sb.append(buf, 0, n)
                        // Cleaning the whole text each time, not only the new chunk, removes a
                        // bracket opened in one read and closed in a later one.
                        val shown = ChatStore.cleanActs(sb.toString())
                        withContext(Dispatchers.Main) { updateShownText(idx, messages, shown) }
                    }
                }
            }
            // Runs back on the launching scope after the IO block, with the final cleaned text.
            setFinalText(idx, messages, ChatStore.cleanActs(sb.toString()))
        } catch (e: Exception) {
            // Any exception, a thrown detail string included, reaches handleStreamError with
            // whatever reply text had arrived.
            handleStreamError(idx, sb, messages, e)
        }
        // Reached after success, trial limit and failure alike; the history is saved once per
        // exchange.
        endStreaming(sending, streaming)
        ChatStore.save()
    }
}

/** 按下开录：16kHz PCM 写进 recBuf，每秒计时；录满 60 秒自动发送 */
internal fun startVoiceRec(scope: CoroutineScope, recording: MutableState<Boolean>, recBuf: MutableState<ByteArrayOutputStream>,
                           recSecs: MutableState<Int>, recCancel: MutableState<Boolean>, micRecorder: MutableState<VoiceRecorder?>,
                           context: Context, character: Character?, sending: MutableState<Boolean>, streaming: MutableState<Boolean>,
                           messages: SnapshotStateList<UiMsg>, streamHttp: OkHttpClient, showTrialLimitDialog: MutableState<Boolean>) {
    // A new buffer per take; the recorder's chunk callback writes into this local one.
    val buf = ByteArrayOutputStream().also { recBuf.value = it }
    recSecs.value = 0; recCancel.value = false
    // Stored before start, so the seconds loop can recognise this recorder by identity.
    val rec = VoiceRecorder().also { micRecorder.value = it }
    recording.value = true
    // On failure recording ends and micRecorder is cleared, which also stops the seconds loop at
    // its next check.
    rec.start(onFail = { msg ->
        recording.value = false; micRecorder.value = null
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }) { chunk -> buf.write(chunk) }
    scope.launch {
        // Identity is checked again after the delay, since release or failure may clear
        // micRecorder while it sleeps.
        while (micRecorder.value === rec) {
            delay(1000)
            if (micRecorder.value !== rec) break
            // At the 60th tick it finishes with cancelled false, which clears micRecorder and so
            // ends this loop.
            if (++recSecs.value >= 60) finishVoiceRec(context, recording, micRecorder, recBuf, character, scope, sending, streaming,
                messages, streamHttp, showTrialLimitDialog, false)
        }
    }
}

/** 松开：停录；没取消就把整段 PCM 交给流式 ASR，识别出的话照文字发出 */
internal fun finishVoiceRec(context: Context, recording: MutableState<Boolean>, micRecorder: MutableState<VoiceRecorder?>,
                            recBuf: MutableState<ByteArrayOutputStream>, character: Character?, scope: CoroutineScope,
                            sending: MutableState<Boolean>, streaming: MutableState<Boolean>, messages: SnapshotStateList<UiMsg>,
                            streamHttp: OkHttpClient, showTrialLimitDialog: MutableState<Boolean>, cancelled: Boolean) {
    // 没在录（未授权、已自动发送）就什么也不做
    if (!recording.value) return
    // Cleared first, so a second finish call, from release after the 60-second limit, returns at
    // the check above.
    recording.value = false
    micRecorder.value?.stop(); micRecorder.value = null
    // A copy of the take; an empty one means nothing was captured.
    val pcm = recBuf.value.toByteArray()
    // Cancelled or empty takes end here without touching sending.
    if (cancelled || pcm.isEmpty()) return
    // Stays true through recognition and the reply that follows.
    sending.value = true
    scope.launch {
        val text = try {
            val asr = AsrStream(Api.http)
            // 16 kHz with 3200 bytes per 100 ms is 2 bytes a sample; a 10,000-byte take goes out
            // as 3200, 3200, 3200 and a last 400.
            asr.start()
            // 按 100ms（3200 字节）一块送
            for (at in pcm.indices step 3200) asr.send(pcm.copyOfRange(at, minOf(pcm.size, at + 3200)))
            // finish yields the recognised text used below.
            asr.finish()
        } catch (_: Exception) { "" }
        // Any ASR exception became an empty string, so it takes the same blank-text path, with
        // sending passed to reportVoiceFailure.
        if (text.isBlank()) reportVoiceFailure(context, sending)
        else streamVoiceReply(scope, sending, streaming, messages, character, streamHttp, showTrialLimitDialog, context, text)
    }
}
