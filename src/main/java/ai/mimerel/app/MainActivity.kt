/*
 * Hosts the app's single activity. It initializes Api, ChatStore and AuthStore, then builds a
 * Compose navigation graph that starts on the splash route. State shared by several routes lives
 * in the setContent scope and is handed to the route functions as values plus setter lambdas: the
 * selected character, the voice catalog, the character list, per-character voice choices persisted
 * in the "voice_sel" preferences, the main tab and the open chat. While a call is active, resuming
 * or receiving a new intent bumps a counter, which makes an effect navigate back to the call
 * route; picture-in-picture changes are reported to CallPip. MainScreen draws the five-tab shell
 * and, on entry, checks for updates, asks for notification permission and may post a "care"
 * notification.
 */
package ai.mimerel.app

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AuthBind
import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.Character
import ai.mimerel.app.data.Voice
import ai.mimerel.app.rtc.CallPip
import ai.mimerel.app.rtc.CallSession
import ai.mimerel.app.ui.screens.ChatStore
import ai.mimerel.app.ui.screens.EarningsScreen
import ai.mimerel.app.ui.screens.InviteScreen
import ai.mimerel.app.ui.screens.LoginScreen
import ai.mimerel.app.ui.screens.OrdersScreen
import ai.mimerel.app.ui.screens.PayMemberScreen
import ai.mimerel.app.ui.screens.PayScreen
import ai.mimerel.app.ui.screens.SettingsAboutScreen
import ai.mimerel.app.ui.screens.SettingsAccountScreen
import ai.mimerel.app.ui.screens.SettingsCallPipScreen
import ai.mimerel.app.ui.screens.SettingsGeneralScreen
import ai.mimerel.app.ui.screens.SettingsLlmScreen
import ai.mimerel.app.ui.screens.SettingsScreen
import ai.mimerel.app.ui.screens.ShellLedgerScreen
import ai.mimerel.app.ui.screens.TransferScreen

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Rational

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Yard
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Yard
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ai.mimerel.app.data.AppVersionInfo
import ai.mimerel.app.data.CareBody
import ai.mimerel.app.data.FarmRepo
import ai.mimerel.app.data.Notify
import ai.mimerel.app.ui.screens.ChatDetailScreen
import ai.mimerel.app.ui.screens.ChatListScreen
import ai.mimerel.app.ui.screens.CommunityScreen
import ai.mimerel.app.ui.screens.FarmNewsScreen
import ai.mimerel.app.ui.screens.FarmScreen
import ai.mimerel.app.ui.screens.HomeScreen
import ai.mimerel.app.ui.screens.MeScreen
import ai.mimerel.app.ui.theme.AppConfirmDialog
import ai.mimerel.app.ui.theme.AppUpdateDialog
import ai.mimerel.app.ui.theme.btnPinkB
import ai.mimerel.app.ui.theme.creamBg
import ai.mimerel.app.ui.theme.pinkDeep
import ai.mimerel.app.ui.theme.textSub
import ai.mimerel.app.ui.screens.SplashScreen
import ai.mimerel.app.ui.screens.CallScreen
import ai.mimerel.app.ui.screens.DetailScreen
import ai.mimerel.app.ui.screens.CreateScreen
import ai.mimerel.app.ui.screens.VideoGenScreen
import androidx.navigation.NavHostController
import android.content.Context
import android.content.SharedPreferences

/**
 * The only activity field is the resume tick. Everything else is held with remember inside
 * setContent and does not survive activity recreation, so routes that need a selected character
 * pop back when it is null.
 */
class MainActivity : ComponentActivity() {

    // 通话进行中回到前台时自增，作为路由重算的 key
    private val resumeCallTick = mutableStateOf(0)

    /**
     * Replaces the stored intent so later reads of intent see the latest launch. With a call in
     * progress it also bumps the tick, so the call-return effect in onCreate re-evaluates.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (CallSession.active) resumeCallTick.value++
    }

    // 通话进行中回到前台：重新应用音频路由并触发路由重算。
    override fun onResume() {
        super.onResume()
        if (CallSession.active) {
            // The player may be null. In that case the route is not reapplied, but the tick is
            // still bumped.
            CallSession.player?.reapplyRoute(this)
            resumeCallTick.value++
        }
    }

    // 进入画中画（9:16 竖屏比例），失败返回 false。
    fun enterCallPip(): Boolean {
        // Already in picture-in-picture counts as success and does not request it again. Any
        // exception thrown by the request is reported as false.
        if (isInPictureInPictureMode) return true
        return try {
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build())
        } catch (_: Exception) { false }
    }

    // 画中画状态回传给 CallPip。
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The flag is written after super, so CallPip always holds the mode from the latest
        // callback.
        CallPip.inPip = isInPictureInPictureMode
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order matters: all three stores are initialized before setContent, because the first
        // composition already reads Api.gateway, Api.deviceId and AuthStore.user.
        Api.init(this)
        ChatStore.init(this)
        AuthStore.init()
        setContent {
            val nav = rememberNavController()
            // Character used by the detail, call and videogen routes. It is set when a character
            // is opened from main and when create finishes.
            var sel by remember { mutableStateOf<Character?>(null) }
            var voices by remember { mutableStateOf<List<Voice>>(emptyList()) }
            var chars by remember { mutableStateOf<List<Character>>(emptyList()) }
            val ctx = LocalContext.current
            // 按角色保存用户选的音色（character_id → voice_id）
            val voicePref = remember { ctx.getSharedPreferences("voice_sel", android.content.Context.MODE_PRIVATE) }
            // Starts from every saved preference, turned into strings, as a map from character id
            // to voice id. detailRoute's onVoice writes both the preference and this map, so the
            // two stay in step.
            var voiceSel by remember { mutableStateOf(voicePref.all.mapValues { it.value.toString() }) }
            // Kept here rather than inside the main route so that detailRoute can switch it to
            // "messages" from outside.
            var mainTab by remember { mutableStateOf("home") }
            // Chat open in the messages tab. When it is null, MainScreen shows the chat list and
            // the bottom bar.
            var editChar by remember { mutableStateOf<Character?>(null) }
            // Becomes true only after the splash route has navigated to main. Until then it blocks
            // the call-return effect.
            var splashDone by remember { mutableStateOf(false) }
            val appScope = rememberCoroutineScope()               // 支付回跳刷会员用

            // 拉取角色列表，失败时保持原值
            suspend fun refreshCharacters() {
                try {
                    chars = Api.gateway.characters(deviceId = Api.deviceId)
                } catch (_: Exception) {
                }
            }

            // 支付后最多重试 5 次绑定账号刷新会员，直到会员等级不再是 free
            fun refreshMemberAfterPay(scope: CoroutineScope) {
                // Without auth or a signed-in user nothing is launched and no attempt is made.
                if (!AuthStore.enabled || AuthStore.user == null) return
                scope.launch {
                    // Runs at most 5 attempts and waits 1500 ms after every attempt that does not
                    // return, the last one included. A tier that stays "free" therefore takes
                    // about 7.5 s of delays plus the calls. The first non-free reply ends the
                    // loop.
                    for (attempt in 0 until 5) {
                        try {
                            // getIdToken(false) takes the cached Firebase ID token instead of
                            // forcing a refresh. A null token skips the bind but still waits
                            // before the next attempt.
                            val token = AuthStore.user?.getIdToken(false)?.await()?.token
                            if (token != null) {
                                val reply = Api.gateway.bindAccount(AuthBind(token, Api.deviceId))
                                // The membership is stored on every successful reply, even a
                                // "free" one, so AuthStore always holds the latest tier and expiry
                                // seen.
                                AuthStore.setMember(reply.member_tier, reply.member_expire)
                                if (reply.member_tier != "free") return@launch
                            }
                        } catch (_: Exception) {
                        }
                        delay(1500L)
                    }
                }
            }

            // The voice catalog is fetched once when this composition starts. bootstrapVoices
            // turns a failure into an empty list.
            LaunchedEffect(Unit) { voices = bootstrapVoices(ctx) }
            var useDefault by remember { mutableStateOf(AuthStore.user != null) }   // 是否已登录
            // The effect restarts when AuthStore.user differs at a recomposition, so the character
            // list is fetched again after sign-in or sign-out. Its first run is the initial load.
            LaunchedEffect(AuthStore.user) {
                useDefault = AuthStore.user != null
                refreshCharacters()
            }

            // Returns the same MutableState the activity increments, so reading callTick.value as
            // a key restarts the effect below on each bump.
            val callTick = remember { resumeCallTick }
            // 启动完成后若通话仍在进行，回到通话页
            LaunchedEffect(splashDone, chars, callTick.value) {
                // All four conditions must hold. Listing chars among the keys lets the check run
                // again once the list loads. A null sel, as after recreation, never navigates, and
                // the route check avoids pushing a second call screen.
                if (splashDone && CallSession.active && sel != null && nav.currentDestination?.route != "call") {
                    nav.navigate("call")
                }
            }
            NavHost(nav, startDestination = "splash") {
                composable("splash") { splashRoute(nav) { splashDone = it } }
                // The main route receives current values plus setters, so tab and chat changes
                // land in the state above.
                composable("main") { mainRoute(nav, chars, mainTab, { mainTab = it }, editChar, { editChar = it }, { sel = it }) { refreshCharacters() } }
                composable("detail") { detailRoute(nav, voicePref, sel, voices, voiceSel, { voiceSel = it }, editChar, { editChar = it }, { mainTab = it }) }
                composable("call") { callRoute(nav, sel, voiceSel, voices) }
                composable("create") { createRoute(nav, voices) { sel = it } }
                composable("settings") { SettingsScreen({ nav.popBackStack() }, { nav.navigate("settings/$it") }) }
                composable("settings/account") { SettingsAccountScreen({ nav.popBackStack() }) }
                composable("settings/general") { SettingsGeneralScreen({ nav.popBackStack() }) }
                composable("settings/callpip") { SettingsCallPipScreen({ nav.popBackStack() }) }
                composable("settings/llm") { SettingsLlmScreen({ nav.popBackStack() }) }
                composable("settings/about") { SettingsAboutScreen({ nav.popBackStack() }) }
                composable("orders") { OrdersScreen({ nav.popBackStack() }) }
                composable("earnings") { EarningsScreen({ nav.popBackStack() }) }
                composable("ledger") { ShellLedgerScreen({ nav.popBackStack() }) }
                composable("invite") { InviteScreen({ nav.popBackStack() }) }
                composable("transfer") { TransferScreen({ nav.popBackStack() }) }
                // On login success the user type is saved as "full" before the login screen is
                // popped.
                composable("login") { LoginScreen({ nav.popBackStack() }) { Api.saveUserType(ctx, "full"); nav.popBackStack() } }
                // The refresh runs in appScope, which belongs to the setContent composition, so it
                // keeps retrying after the pay screen has been popped.
                composable("pay") { PayScreen({ nav.popBackStack() }) { refreshMemberAfterPay(appScope) } }
                composable("pay/member") { PayMemberScreen({ nav.popBackStack() }) { refreshMemberAfterPay(appScope) } }
                composable("videogen") { videogenRoute(nav, sel) }
            }
        }
    }
}

/**
 * The shell for the home, community, farm, messages and me tabs. The optional callbacks default to
 * no-ops. chatWith both selects the open chat and hides the bottom bar.
 */
@Composable
internal fun MainScreen(list: List<Character>,
                        tab: String,
                        onTab: (String) -> Unit,
                        chatWith: Character?,
                        onChatWith: (Character?) -> Unit,
                        onOpenCharacter: (Character) -> Unit,
                        onCreate: () -> Unit,
                        onSettings: () -> Unit,
                        onLogin: () -> Unit,
                        onPay: () -> Unit,
                        onBuyShell: () -> Unit,
                        onOrders: () -> Unit = {},
                        onEarnings: () -> Unit = {},
                        onLedger: () -> Unit = {},
                        onInvite: () -> Unit = {},
                        onTransfer: () -> Unit = {},
                        onRefreshCharacters: suspend () -> Unit = {}) {
    val ctx = LocalContext.current
    var showLoginDialog by remember { mutableStateOf(false) }
    var showFarmNews by remember { mutableStateOf(false) }
    // Leaving the messages tab closes farm news, so coming back shows the chat list or the open
    // chat.
    LaunchedEffect(tab) { if (tab != "messages") showFarmNews = false }

    // 版本更新检查：进入主页拉一次最新版本信息，有新版自弹升级框
    var updateInfo by remember { mutableStateOf<AppVersionInfo?>(null) }
    LaunchedEffect(Unit) {
        // Checked once each time MainScreen enters composition. Any failure leaves updateInfo
        // null, so no dialog is shown.
        try { val l = Api.gateway.appLatest()
            // 158 is the installed version code
            if (l.version_code > 158 && l.url.isNotBlank()) updateInfo = l }
        catch (_: Exception) {}
    }
    updateInfo?.let { u ->
        AppUpdateDialog(u.version_name, u.note.ifBlank { "新版本可用，建议立即更新。" }, u.force, u.url) {
            // For a forced update updateInfo is never cleared, so the dialog stays up on every
            // composition.
            if (!u.force) updateInfo = null
        }
    }

    // The permission result is ignored; the request is only made.
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted -> }
    LaunchedEffect(Unit) {
        // Only from Android 13 (API 33), where notifications need a runtime permission, and only
        // while it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // 挂念循环(灵魂养成)：打开 app 且 >6 小时没挂念过时，给一个"刚想起你"。
    // 走系统通知、不依赖后台常驻进程；冷却 6 小时别骚扰。
    LaunchedEffect(list) {
        if (list.isEmpty()) return@LaunchedEffect
        try {
            val sp = ctx.getSharedPreferences("mimerel", android.content.Context.MODE_PRIVATE)
            val last = sp.getLong("last_care", 0L)
            // 6 * 3600_000 = 21,600,000 ms. On first use last is 0, so the check passes. If the
            // last care was 2 h ago, 7,200,000 < 21,600,000 and nothing happens.
            if (System.currentTimeMillis() - last < 6 * 3600_000L) return@LaunchedEffect  // 6 小时冷却
            // Candidates are ready characters that already have chat history. One is picked at
            // random, and with none the network call is skipped.
            val cand = list.filter { it.status == "ready" && ChatStore.histories.containsKey(it.id) }
                .randomOrNull() ?: return@LaunchedEffect
            val text = Api.gateway.care(CareBody(cand.id)).text
            // The cooldown timestamp is written only after a non-blank reply. A blank reply or any
            // exception allows another try the next time the list changes.
            if (text.isNotBlank()) {
                ChatStore.pushCare(cand.id, text)
                Notify.postCare(ctx, cand.name, text)
                sp.edit().putLong("last_care", System.currentTimeMillis()).apply()
            }
        } catch (_: Exception) {}
    }
    // 用户主动找虚拟人聊天时隐藏底部栏（沉浸式聊天），回主页才显示
    val showNav = chatWith == null
    Scaffold(bottomBar = {
        if (showNav) {
        Row(modifier = Modifier.fillMaxWidth().height(60.dp)
            .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
            .background(Color.White.copy(alpha = 0.94f)),
            verticalAlignment = Alignment.CenterVertically) {
            // Every tab except messages clears the open chat before switching.
            NavItem(tab, "home", "主页", Icons.Outlined.Home, Icons.Filled.Home) {
                onChatWith(null); onTab("home")
            }
            NavItem(tab, "community", "社区", Icons.Outlined.People, Icons.Filled.People) {
                onChatWith(null); onTab("community")
            }
            // The farm item passes its own colors and a drawable, so NavItem draws that image
            // instead of the vector icons.
            NavItem(tab, "farm", "农场", Icons.Outlined.Yard, Icons.Filled.Yard, Color(0xFF4CAF50), Color(0xFF2E7D32), R.drawable.farm_icon_nav) {
                onChatWith(null); onTab("farm")
            }
            NavItem(tab, "messages", "消息", Icons.Outlined.ChatBubble, Icons.Filled.ChatBubble) { onTab("messages") }
            NavItem(tab, "me", "我的", Icons.Outlined.Person, Icons.Filled.Person) {
                onChatWith(null); onTab("me")
            }
        }
        }
    }) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad).background(creamBg)) {
            // An unknown tab value leaves the content area empty.
            when (tab) {
                "home" -> HomeScreen(
                    characters = list,
                    onOpenCharacter = onOpenCharacter,
                    onRefresh = onRefreshCharacters
                )
                "community" -> CommunityScreen()
                "farm" -> FarmScreen(
                    characters = list,
                    onLogin = onLogin,
                    onCreate = { if (Api.isRegistered()) onCreate() else showLoginDialog = true }
                )
                "messages" -> {
                    if (showFarmNews) {
                        // Farm state is loaded when farm news opens and is reused while it stays
                        // open. A null state, or a missing keeper, gives empty name and portrait
                        // strings.
                        val farmState = remember(showFarmNews) {
                            FarmRepo.load(ctx)
                        }
                        FarmNewsScreen(
                            npcName = farmState?.keeper?.name ?: "",
                            npcPortrait = farmState?.keeper?.portrait ?: "",
                            onClose = { showFarmNews = false }
                        )
                    } else if (chatWith != null) ChatDetailScreen(chatWith, { onChatWith(null) }, { onOpenCharacter(chatWith) }, onLogin)
                    else {
                        val open = list.filter { it.status=="ready" && ChatStore.histories.containsKey(it.id) }
                        // Opening a chat clears that character's unread entry before it is
                        // selected.
                        ChatListScreen(open, { ChatStore.unread.remove(it.id); onChatWith(it) }, { showFarmNews = true })
                    }
                }
                "me" -> MeScreen(list, onOpenCharacter,
                    { if (Api.isRegistered()) onCreate() else showLoginDialog = true },
                    onSettings, onLogin, onPay, onBuyShell, onOrders, onEarnings, onLedger, onInvite, onTransfer,
                    onRefreshCharacters = onRefreshCharacters)
                else -> {}
            }
        }
    }
    // Logged-out users: show the app's own confirm dialog (not a native dialog)
    if (showLoginDialog) {
        // Confirming closes the dialog before navigating to login; dismissing only closes it.
        AppConfirmDialog(
            title = "请注册登录",
            detail = "创建虚拟人需要注册登录后使用，注册后即可解锁全部功能。",
            confirmText = "去登录",
            onConfirm = { showLoginDialog = false; onLogin() },
            onDismiss = { showLoginDialog = false })
    }
}

/**
 * Each item takes an equal share of the row through weight(1f). The pressed or selected scale
 * animation applies only to vector icons. Image items show selection through size (30 vs 26 dp)
 * and alpha (1 vs 0.72) instead.
 */
@Composable
private fun RowScope.NavItem(tab: String, route: String, label: String, icon: ImageVector, selectedIcon: ImageVector, activeColor: Color = btnPinkB, activeTextColor: Color = pinkDeep, iconRes: Int = 0, onClick: () -> Unit) {
    val sel = tab == route
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // 按下放大 1.3x，选中放大 1.2x，未选中正常
    val scale by animateFloatAsState(
        targetValue = when { isPressed -> 1.3f; sel -> 1.2f; else -> 1f },
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "nav_$route")
    Column(modifier = Modifier.weight(1f).fillMaxWidth()
        .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center) {
        // An iconRes of 0 means no drawable, and the vector icons are used.
        if (iconRes != 0) {
            Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.Center) {
                Image(painterResource(iconRes), contentDescription = label, modifier = Modifier.size(if (sel) 30.dp else 26.dp).graphicsLayer { alpha = if (sel) 1f else 0.72f })
            }
        } else {
            Icon(if (sel) selectedIcon else icon, label, modifier = Modifier.size(if (sel) 26.dp else 22.dp).scale(scale), tint = if (sel) activeColor else textSub)
        }
        Text(label, color = if (sel) activeTextColor else textSub, fontSize = 10.sp,
            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
    }
}

/** 音色目录：网关的音色列表，失败时为空 */
suspend fun bootstrapVoices(context: Context): List<Voice> =
    try { Api.gateway.voices() } catch (_: Exception) { emptyList() }

/** 启动页：2 秒后进主页并把启动页移出返回栈 */
@Composable
fun splashRoute(nav: NavHostController, onDone: (Boolean) -> Unit) {
    // The splash route is popped inclusively before splashDone is set, so back from main never
    // returns to the splash screen.
    SplashScreen {
        nav.navigate("main") { popUpTo("splash") { inclusive = true } }
        onDone(true)
    }
}

/** 主页：五个 tab；回调映射到各路由；editChar 是消息 tab 里打开的聊天（详情页"发消息"也设它） */
@Composable
fun mainRoute(nav: NavHostController, chars: List<Character>, tab: String, onTab: (String) -> Unit,
              editChar: Character?, onEditChar: (Character?) -> Unit, onSelect: (Character?) -> Unit, onRefresh: suspend () -> Unit) {
    // onPay goes to the member purchase page and onBuyShell to the general pay page. Opening a
    // character selects it before navigating to detail.
    MainScreen(chars, tab, onTab, editChar, onEditChar,
        onOpenCharacter = { onSelect(it); nav.navigate("detail") },
        onCreate = { nav.navigate("create") },
        onSettings = { nav.navigate("settings") },
        onLogin = { nav.navigate("login") },
        onPay = { nav.navigate("pay/member") },
        onBuyShell = { nav.navigate("pay") },
        onOrders = { nav.navigate("orders") },
        onEarnings = { nav.navigate("earnings") },
        onLedger = { nav.navigate("ledger") },
        onInvite = { nav.navigate("invite") },
        onTransfer = { nav.navigate("transfer") },
        onRefreshCharacters = onRefresh)
}

/**
 * Detail screen for the selected character. It wires voice choice, call, chat, video and chat
 * deletion.
 */
@Composable
fun detailRoute(nav: NavHostController, voicePref: SharedPreferences, sel: Character?, voices: List<Voice>,
                voiceSel: Map<String, String>, onVoiceSel: (Map<String, String>) -> Unit,
                editChar: Character?, onEditChar: (Character?) -> Unit, onTab: (String) -> Unit) {
    // 没有选中的角色（如进程重建后）就退回上一页
    if (sel == null) { LaunchedEffect(Unit) { nav.popBackStack() }; return }
    // 自己捏的角色：owner 是本机设备 ID，或 owner_uid 是当前登录用户的 uid（同"我的"页）
    val mine = sel.owner == Api.deviceId || AuthStore.user?.uid?.let { it == sel.owner_uid } == true
    // The voice shown is the one saved for this character, or the character's own voice_id if none
    // is saved.
    DetailScreen(sel, voices, voiceSel[sel.id] ?: sel.voice_id,
        onVoice = { v -> voicePref.edit().putString(sel.id, v).apply(); onVoiceSel(voiceSel + (sel.id to v)) },
        onBack = { nav.popBackStack() },
        onCall = { nav.navigate("call") },
        // 回到主页的消息 tab，并打开与 TA 的聊天
        onChat = { onEditChar(sel); onTab("messages"); nav.popBackStack("main", false) },
        onVideo = { nav.navigate("videogen") },
        // 删掉聊天记录时，若正开着与 TA 的聊天就一并关掉
        onDeleteChat = if (mine) ({ ChatStore.delete(sel.id); if (editChar?.id == sel.id) onEditChar(null) }) else null)
}

/** 语音通话：音色用为 TA 选的，否则角色自带的；没有选中的角色就退回上一页 */
@Composable
fun callRoute(nav: NavHostController, sel: Character?, voiceSel: Map<String, String>, voices: List<Voice>) {
    // With no selected character the route pops back once, from an effect, instead of drawing.
    if (sel == null) { LaunchedEffect(Unit) { nav.popBackStack() }; return }
    val voiceId = voiceSel[sel.id] ?: sel.voice_id
    // If the chosen voice id is not in the catalog, which happens when the catalog failed to load,
    // a Voice is built from the id and the character's gender.
    CallScreen(sel, voices.firstOrNull { it.id == voiceId } ?: Voice(voiceId, voiceId, sel.gender), { nav.popBackStack() })
}

/** 创建角色：完成后选中新角色并打开其详情，创建页移出返回栈 */
@Composable
fun createRoute(nav: NavHostController, voices: List<Voice>, onCreated: (Character) -> Unit) {
    // The create screen is popped inclusively, so back from the new character's detail returns to
    // the screen before create.
    CreateScreen(voices, onDone = {
        onCreated(it)
        nav.navigate("detail") { popUpTo("create") { inclusive = true } }
    }, onBack = { nav.popBackStack() })
}

/** 动态视频：为选中的角色生成 */
@Composable
fun videogenRoute(nav: NavHostController, sel: Character?) {
    // With no selected character nothing is drawn.
    sel?.let { VideoGenScreen(it) { nav.popBackStack() } }
}
