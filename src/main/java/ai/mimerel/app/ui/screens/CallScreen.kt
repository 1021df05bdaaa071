/*
 * Draws a full-screen voice call with a character and binds the process-wide CallSession's talk
 * client, player and full-duplex mic to Compose state. Each of those objects is reused from the
 * session if it exists and is created and stored otherwise, so coming back to the screen keeps a
 * running call. Background callbacks post their UI changes through a main-looper Handler.
 * Subtitles add assistant messages to ChatStore and to the on-screen transcript, audio is both
 * played and buffered, and when a turn is done the buffered PCM is saved and attached to that
 * turn's first assistant message. On leaving, teardown goes to CallScreenDisposable, and when
 * CallPip.inPip is set only a compact panel is drawn.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.MainActivity
import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Character
import ai.mimerel.app.data.Voice
import ai.mimerel.app.rtc.CallKeepAliveService
import ai.mimerel.app.rtc.CallPip
import ai.mimerel.app.rtc.CallRoute
import ai.mimerel.app.rtc.CallSession
import ai.mimerel.app.rtc.DuplexTalk
import ai.mimerel.app.rtc.TalkClient
import ai.mimerel.app.rtc.TalkPlayer
import ai.mimerel.app.rtc.VoiceMsgs
import ai.mimerel.app.ui.components.SiriOrb
import ai.mimerel.app.ui.theme.AppConfirmDialog
import ai.mimerel.app.ui.theme.pinkPrimary
import ai.mimerel.app.ui.theme.skyBlue
import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * 语音通话页：陪聊人像全屏。
 * 离开页面交接给画中画时不断开 TalkClient，否则挂断。
 */
@Composable
fun CallScreen(character: Character, voice: Voice, onBack: () -> Unit, onEnd: () -> Unit = {}) {
    CallContent(character, voice, onBack, onEnd)
}

/**
 * Holds all per-screen call state. Fields that outside handlers must read or write are kept as
 * State holders instead of plain delegates, so those handlers can share them.
 */
@Composable
private fun CallContent(character: Character, voice: Voice, onBack: () -> Unit, onEnd: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 常亮：通话期间不熄屏（离开页面时自动释放）
    val keepView = LocalView.current
    // Keyed on the view, so a new host view sets the flag again. Clearing it is left to
    // KeepScreenOnDisposable.
    DisposableEffect(keepView) {
        keepView.keepScreenOn = true
        KeepScreenOnDisposable(keepView)
    }

    // 进程级通信层：与页面生命周期解耦（离开返回仍连着）。缺席才创建。
    val session = CallSession
    // Read once when composition starts. It decides whether the UI starts as ready, and whether
    // the launched effect connects or only refreshes the route.
    val active = session.active

    // The first composition adopts the session's client, or creates one and stores it there. Later
    // recompositions keep the remembered instance even if session.talk changes.
    val client = remember { session.talk ?: TalkClient(Api.http).also { session.talk = it } }
    // Uses the same adopt-or-create rule as the client, so a player that is already running keeps
    // its route and playback when the screen is entered again.
    val player = remember { session.player ?: TalkPlayer().also { session.player = it } }

    var status by remember { mutableStateOf(if (active) "" else "") }
    val subtitleState = remember { mutableStateOf("") }
    var subtitle by subtitleState
    // Seeded from session.muted, so a mute chosen before a picture-in-picture handoff is still
    // applied after re-entry. toggleMute writes both copies.
    val mutedState = remember { mutableStateOf(session.muted) }
    var muted by mutedState
    // Changed only by onRoute, onConnected and the re-entry branch of the launched effect. The
    // route button never writes it directly.
    var audioOut by remember { mutableStateOf(player.route) }
    // This State object and the two after it are passed to CallScreenDuplexEventHandler and
    // endAiSpeakingAfterDelay, so code outside this composable can flip the speaking and thinking
    // flags.
    val userSpeakingState = remember { mutableStateOf(false) }
    var userSpeaking by userSpeakingState
    val aiSpeakingState = remember { mutableStateOf(false) }
    var aiSpeaking by aiSpeakingState
    val thinkingState = remember { mutableStateOf(false) }
    var thinking by thinkingState
    var ready by remember { mutableStateOf(active) }
    var connWarn by remember { mutableStateOf("") }
    var level by remember { mutableStateOf(0f) }
    var micErr by remember { mutableStateOf("") }
    var showTrialLimitDialog by remember { mutableStateOf(false) }

    // 在飞的 chat 回复计数（Session 级）
    val pendingReplies = session.pendingReplies

    // 通话字幕（最多保留 60 条；消息本身写入 ChatStore）
    val callTranscript = remember { mutableStateListOf<CallLine>() }

    // 当轮回复累计的线上 PCM（done 时落盘，回填到当轮 assistant 气泡上供重播）
    val voiceBuf = session.voiceBuf

    // 全双工：边听边说
    val duplex = remember {
        session.duplex ?: DuplexTalk(session.scope, Api.http).also { session.duplex = it }
    }
    // These three callbacks are assigned again on every recomposition. The duplex instance can
    // outlive this screen, so this keeps it pointing at the current state setters.
    duplex.onPartial = { text -> subtitle = text }
    duplex.onLevel = { v -> level = v }
    duplex.onEvent = CallScreenDuplexEventHandler(session, character, callTranscript, pendingReplies, client, voice,
        scope, context, aiSpeakingState, subtitleState, userSpeakingState, duplex, thinkingState)
    // 点 orb：切换静音；取消静音且已连接时重新开麦
    val toggleMute = {
        muted = !muted
        session.muted = muted
        if (muted) {
            // Muting stops capture at once. Unmuting opens the mic again only if the call is
            // already connected; before that, onConnected starts it if the call is still unmuted.
            duplex.stop()
        } else if (ready) {
            duplex.start { msg -> micErr = msg }
        }
    }
    // 输出路由变化 → 重启采集（仅未静音时）
    val onRoute: (CallRoute) -> Unit = { route ->
        audioOut = route
        if (!muted) duplex.restartMic { msg -> micErr = msg }
    }
    // Assigned on every recomposition for the same reason as the duplex callbacks: the player is
    // shared through the session.
    player.onRouteChange = onRoute

    // 主线程 Handler，用于把后台线程回调切回 UI
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // 麦克风权限：用户同意后再启动前台服务
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) CallKeepAliveService.start(context)
        // 已连上才授权：连上时开麦失败了，授权后补开
        if (granted && ready && !muted) { micErr = ""; duplex.start { msg -> micErr = msg } }
    }

    // Runs once each time the screen enters composition. It registers the client callbacks again,
    // so a re-entered screen takes them over from the earlier instance.
    LaunchedEffect(Unit) {
        // 未授权麦克风则先请求
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }

        // Each subtitle chunk becomes its own assistant message. Several calls in one turn
        // therefore add several messages, and only the index of the first is kept.
        client.onSubtitle = { text ->
            mainHandler.post {
                // AI 开口（字幕到来）→ 立即关闭「思考中」
                thinking = false
                aiSpeaking = true
                duplex.setAiSpeaking(true)
                val cleanText = ChatStore.cleanActs(text)
                // 记下当轮第一条 assistant 消息的位置，done 时回填音频
                if (session.turnMsgIdx < 0) {
                    // Taken before the append, so it is the index the new message will occupy. For
                    // example, with 5 messages already stored, turnMsgIdx becomes 5 and the
                    // appended message lands at index 5.
                    session.turnMsgIdx = ChatStore.of(character.id).size
                }
                ChatStore.append(character.id, UiMsg(false, cleanText))
                // When the 61st line is added, the oldest is dropped, so the on-screen transcript
                // never holds more than 60 lines.
                callTranscript.add(CallLine(false, cleanText)); if (callTranscript.size > 60) callTranscript.removeAt(0)
            }
        }
        // Not posted to the main thread. Each chunk goes straight to the player and to the turn
        // buffer on the thread that delivers it.
        client.onAudio = { data ->
            player.write(data)
            voiceBuf.write(data)      // 累计本轮线上 PCM，done 时落盘回填气泡（重播用）
        }
        client.onDone = {
            // 在收音频的同一线程取走本轮音频，下一轮的音频不会混进来或被清掉
            val pcm = voiceBuf.toByteArray()
            voiceBuf.reset()
            mainHandler.post {
                // 轮次结束 → 把累计音频落盘，回填到当轮 assistant 气泡
                if (pcm.isNotEmpty()) {
                    val saved = VoiceMsgs.write(
                        context, character.id, pcm,
                    )
                    val idx = session.turnMsgIdx
                    // A failed save (null) or a turn with no subtitle (index −1) leaves the
                    // messages unchanged. The size check protects against a list that became
                    // shorter than the stored index.
                    if (saved != null && idx >= 0) {
                        val list = ChatStore.of(character.id)
                        if (idx < list.size) {
                            val m = list[idx]
                            // Replaces the message with a copy that carries the saved file path.
                            // The following save persists the change.
                            list[idx] = m.copy(voice = saved.absolutePath)
                            ChatStore.save()
                        }
                    }
                    session.turnMsgIdx = -1
                }
                // 无在飞回复时稍后退出说话态
                if (pendingReplies.decrementAndGet() <= 0) scope.launch {
                    endAiSpeakingAfterDelay(pendingReplies, duplex, aiSpeakingState)
                }
            }
        }
        // A new connection resets the reply counter, so counts from an earlier connection cannot
        // hold the speaking state. The player call is started before the mic is opened.
        client.onConnected = {
            status = ""
            connWarn = ""
            ready = true
            pendingReplies.set(0)
            player.startCall(context)
            audioOut = player.route
            // 全双工：连上且未静音就开麦
            if (!muted) duplex.start { msg -> micErr = msg }
        }
        // Only shows a warning; ready stays true. While connWarn is set, the orb drops to 0.05,
        // the dot turns red and the reconnect label is shown.
        client.onDisconnected = {
            connWarn = "连接断开，重连中…"
        }
        // Only the trial_limit code is acted on here; every other code is ignored by this screen.
        client.onError = { code, _ ->
            if (code == "trial_limit") { showTrialLimitDialog = true }
        }
        CallPip.callActive = true
        // Covers the case where permission was already granted. If the request was just launched,
        // this check still fails and the launcher callback starts the service instead, so only one
        // path starts it.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
            CallKeepAliveService.start(context)
        }
        // 通话已在进行（重进页面）：只刷新路由，不再 connect
        if (active) {
            // For a call that is already running, connect is skipped and only the output icon is
            // refreshed from the player.
            audioOut = player.route
        } else {
            // 首次进入：记起始时间和通话对象，然后连接
            session.startedAt = System.currentTimeMillis()
            session.charId = character.id
            session.voiceId = voice.id
            // Called last, after every callback is registered, so onConnected and the first
            // subtitles cannot arrive before their handlers exist.
            client.connect()
        }
    }

    // 离开页面：交接给画中画时只存回静音状态，否则挂断并上报通话时长
    DisposableEffect(Unit) {
        CallScreenDisposable(session, context, player, mutedState, duplex, client, voiceBuf, character)
    }

    // 返回：通话仍在时交接给画中画，再离开页面
    BackHandler {
        // Checks CallSession.active at the moment of the press, not the value captured when
        // composition started. The mute state is saved before the handoff flag is set, and onBack
        // runs in both cases.
        if (CallSession.active) {
            session.muted = muted
            CallPip.handoff = true
        }
        onBack()
    }

    // 应用内 PiP 视图分支：仅画人像 + 状态
    if (CallPip.inPip) {
        PipCallPanel(character.portrait, character.name, status)
        return
    }

    Box(modifier = Modifier.fillMaxSize(1f).background(Color.Black).imePadding()) {
        // 陪聊人像全屏
        AsyncImage(
            model = Api.gatewayUrl + character.portrait.trimStart(*charArrayOf()),
            contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)

        // 顶渐变遮罩
        Box(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().height(140.dp)
            .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent))))

        // 底渐变遮罩
        Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(430.dp)
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.78f)))))

        // 顶角标（状态点 + 名字 + 状态）
        Row(modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp)
            .clip(RoundedCornerShape(20.dp)).background(Color.Black.copy(alpha = 0.28f))
            .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(pinkPrimary))
            Spacer(Modifier.width(8.dp))
            Text(character.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(10.dp))
            Text(status, color = Color.White.copy(alpha = 0.65f), fontSize = 13.sp)
        }

        // 画中画按钮：保存静音状态后进入应用内画中画
        Box(modifier = Modifier.align(Alignment.TopStart).padding(start = 14.dp, top = 12.dp)) {
            // Saves the mute state first. If the context is not a MainActivity, the cast gives
            // null and nothing else happens.
            CallCircleButton(Icons.Default.PictureInPictureAlt, 44.dp, Color.Black.copy(alpha = 0.35f)) {
                session.muted = muted
                (context as? MainActivity)?.enterCallPip()
            }
        }

        // 底部：字幕 + orb + 按钮 + 状态行
        Column(modifier = Modifier.align(Alignment.BottomCenter)
            .padding(horizontal = 20.dp).padding(bottom = 38.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {

            // orb 幅度：静音最低，说话/AI 播放时跟随输入电平
            val orbLevel = when {
                muted -> 0f
                connWarn.isNotEmpty() -> 0.05f
                userSpeaking -> level * 0.65f + 0.35f
                aiSpeaking -> level * 0.35f + 0.5f
                thinking -> 0.45f
                else -> 0.18f
            }
            // A mic error takes precedence over the reconnect message. The dot colour below checks
            // connWarn first, so the label and the colour can come from different cases.
            val overlayLabel = when {
                micErr.isNotEmpty() -> micErr
                connWarn.isNotEmpty() -> "连接断开，自动重连中…"
                muted -> ""
                userSpeaking -> "正在聆听你说话…"
                thinking -> ""
                aiSpeaking -> ""
                ready -> "聆听中 · 直接开口说话"
                else -> ""
            }
            // 状态点颜色
            val overlayColor = when {
                connWarn.isNotEmpty() -> Color(0xFFFF453A)
                muted -> Color.Gray
                userSpeaking -> Color(0xFF3ED598)
                thinking -> Color(0xFFFFB300)
                aiSpeaking -> pinkPrimary
                ready -> Color(0xFF3ED598)
                else -> Color.Gray
            }
            // 固定高度区域，orb 位置不随字幕变化
            Box(modifier = Modifier.fillMaxWidth().height(250.dp)) {
                val transcriptListState = rememberLazyListState()
                // 新字幕或实时字幕出现时滚到底部
                val traceCount = callTranscript.size + if (userSpeaking && subtitle.isNotEmpty()) 1 else 0
                LaunchedEffect(traceCount) {
                    if (traceCount > 0) transcriptListState.scrollToItem(traceCount - 1)
                }
                Box(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().height(144.dp)
                    .clip(RoundedCornerShape(18.dp)).background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 14.dp, vertical = 8.dp)) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = transcriptListState,
                    ) {
                        items(callTranscript.size) { i ->
                            with(CallLineItem(callTranscript)) { Item(i) }
                        }
                        if (userSpeaking && subtitle.isNotEmpty()) {
                            // 用户说话时的实时识别字幕
                            item {
                                with(UserTextItem(subtitleState)) { Item() }
                            }
                        }
                    }
                }

                Box(modifier = Modifier.align(Alignment.TopCenter).offset(y = 76.dp),
                    contentAlignment = Alignment.Center) {
                    // 动画 orb：点击切换静音
                    SiriOrb(
                        amplitude = orbLevel,
                        color = if (userSpeaking) Color(0xFF3ED598) else if (aiSpeaking) skyBlue else pinkPrimary,
                        modifier = Modifier.size(220.dp).clickable { toggleMute() },
                    )

                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically) {
                        // 左：输出路由切换
                        Column(modifier = Modifier.padding(top = 56.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // The else case covers EARPIECE and any other route value.
                            val icon = when (audioOut) {
                                CallRoute.BLUETOOTH -> Icons.Default.Bluetooth
                                CallRoute.SPEAKER -> Icons.Default.VolumeUp
                                else -> Icons.Default.PhoneAndroid
                            }
                            val caption = when (audioOut) {
                                CallRoute.BLUETOOTH -> ""
                                CallRoute.SPEAKER -> ""
                                else -> ""
                            }
                            // The button is highlighted for every route except the earpiece.
                            CallCircleButton(icon, 52.dp, if (audioOut != CallRoute.EARPIECE) skyBlue else Color.Black.copy(alpha = 0.5f)) {
                                // 循环切换：蓝牙（有则）→ 扬声器 → 听筒
                                val order = buildList {
                                    if (player.hasBluetooth(context)) add(CallRoute.BLUETOOTH)
                                    add(CallRoute.SPEAKER)
                                    add(CallRoute.EARPIECE)
                                }
                                // If the current route is not in the list, for example Bluetooth
                                // after it disappeared, indexOf gives −1 and (−1+1) % n picks the
                                // first entry. With [BT, SPEAKER, EARPIECE], SPEAKER (index 1)
                                // moves to EARPIECE, and EARPIECE (index 2) wraps to BT.
                                val next = order[(order.indexOf(audioOut) + 1) % order.size]
                                // audioOut is not set here; it changes when the player reports the
                                // switch through onRouteChange.
                                player.selectRoute(context, next)
                            }
                            Spacer(Modifier.height(6.dp))
                            Text(caption, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
                        }
                        // 右：红色挂断
                        Column(modifier = Modifier.padding(top = 56.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // Calls onBack directly, which does not go through BackHandler, so
                            // this button never sets CallPip.handoff or saves the mute state.
                            CallCircleButton(Icons.Default.CallEnd, 52.dp, Color(0xFFFF3B3B), onClick = onBack)
                            Spacer(Modifier.height(6.dp))
                            Text("", color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
                        }
                    }
                }
            }

            // 状态行
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(overlayColor))
                Spacer(Modifier.width(6.dp))
                Text(overlayLabel, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
            }
        }

        // 试用次数用完提示
        if (showTrialLimitDialog) {
            // The first callback hides the dialog and leaves the screen through onBack and then
            // onEnd. The second only hides the dialog, and the call stays on.
            AppConfirmDialog(
                "试用消息已用完",
                "注册登录后即可无限畅聊，还能解锁创建虚拟人、关注等更多功能。",
                "",
                {
                    showTrialLimitDialog = false
                    onBack()
                    onEnd()
                },
                { showTrialLimitDialog = false },
            )
        }
    }
}

/** 应用内 PiP 面板：陪聊人像 + 简易音波 + 当前状态。 */
@Composable
private fun PipCallPanel(portrait: String, name: String, status: String) {
    // The panel's wave is not tied to real audio. It moves between 0.15 and 0.45 over 1200 ms,
    // then reverses.
    val tr = rememberInfiniteTransition("")
    val pLv by tr.animateFloat(0.15f, 0.45f, infiniteRepeatable(
        tween(1200), RepeatMode.Reverse), label = "pip-level")
    Box(modifier = Modifier.fillMaxSize(1f).background(Color.Black)) {
        AsyncImage(
            model = Api.gatewayUrl + portrait.trimStart(*charArrayOf()), contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        // 底渐变
        Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.55f)
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f)))))
        // 顶部名字 + 底部音波与状态
        Column(modifier = Modifier.fillMaxSize().padding(vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween) {
            Text(text = name, modifier = Modifier.clip(RoundedCornerShape(12.dp))
                .background(Color.Black.copy(alpha = 0.30f)).padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                SiriOrb(amplitude = pLv, color = pinkPrimary,
                    modifier = Modifier.size(100.dp))
                Spacer(Modifier.height(6.dp))
                Text(text = status, color = Color.White.copy(alpha = 0.75f), fontSize = 10.sp)
            }
        }
    }
}

/**
 * The press state comes from the button's own interaction source and scales it to 0.85. The icon
 * takes 45% of the button size, so a 52 dp button gets a 23.4 dp icon. The tint defaults to white.
 */
@Composable
private fun CallCircleButton(icon: ImageVector, size: Dp,
    bg: Color, tint: Color = Color.White, onClick: () -> Unit) {
    // 圆形按钮：按下时轻微缩小，无点击水波
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.85f else 1.0f, label = "btn")
    Box(modifier = Modifier.size(size).scale(scale).clip(CircleShape).background(bg)
        .clickable(interactionSource = interactionSource, indication = null) { onClick() },
        contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(size * 0.45f),
            tint = tint)
    }
}
