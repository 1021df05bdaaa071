package ai.mimerel.app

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AppVersionInfo
import ai.mimerel.app.data.CareBody
import ai.mimerel.app.data.Character
import ai.mimerel.app.data.FarmRepo
import ai.mimerel.app.data.Notify
import ai.mimerel.app.ui.screens.ChatDetailScreen
import ai.mimerel.app.ui.screens.ChatListScreen
import ai.mimerel.app.ui.screens.ChatStore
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
    // Leaving the messages tab closes the farm news view, so coming back to messages shows the
    // chat list or open chat instead.
    LaunchedEffect(tab) { if (tab != "messages") showFarmNews = false }

    // 版本更新检查：进入主页拉一次最新版本信息，有新版自弹升级框
    var updateInfo by remember { mutableStateOf<AppVersionInfo?>(null) }
    LaunchedEffect(Unit) {
        // Any network or parse failure is swallowed, and no update dialog appears.
        try { val l = Api.gateway.appLatest()
            // 158 is the installed version code
            if (l.version_code > 158 && l.url.isNotBlank()) updateInfo = l }
        catch (_: Exception) {}
    }
    updateInfo?.let { u ->
        AppUpdateDialog(u.version_name, u.note.ifBlank { "新版本可用，建议立即更新。" }, u.force, u.url) {
            // A forced update keeps updateInfo set, so the dialog cannot be dismissed. Only an
            // optional update clears it.
            if (!u.force) updateInfo = null
        }
    }

    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted -> }
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // 挂念循环(灵魂养成)：打开 app 且 >6 小时没挂念过时，给一个"刚想起你"。
    // 走系统通知、不依赖后台常驻进程；冷却 6 小时别骚扰。
    LaunchedEffect(list) {
        // With an empty list there is nothing to pick, and the cooldown is left untouched.
        if (list.isEmpty()) return@LaunchedEffect
        try {
            val sp = ctx.getSharedPreferences("mimerel", android.content.Context.MODE_PRIVATE)
            val last = sp.getLong("last_care", 0L)
            // The cooldown is 6 × 3,600,000 = 21,600,000 ms. The default 0 lets the first run
            // pass. If the clock moves backwards, the difference goes negative and counts as still
            // cooling down.
            if (System.currentTimeMillis() - last < 6 * 3600_000L) return@LaunchedEffect  // 6 小时冷却
            // Only ready characters that already have a chat history qualify. If none do, this
            // returns without stamping the time, so the next change of list tries again.
            val cand = list.filter { it.status == "ready" && ChatStore.histories.containsKey(it.id) }
                .randomOrNull() ?: return@LaunchedEffect
            val text = Api.gateway.care(CareBody(cand.id)).text
            if (text.isNotBlank()) {
                ChatStore.pushCare(cand.id, text)
                Notify.postCare(ctx, cand.name, text)
                // The timestamp is written only after a non-blank text has been pushed and
                // notified. A blank reply or an exception leaves it unchanged, so the attempt
                // repeats on the next list change.
                sp.edit().putLong("last_care", System.currentTimeMillis()).apply()
            }
        } catch (_: Exception) {}
    }
    // 用户主动找虚拟人聊天时隐藏底部栏（沉浸式聊天），回主页才显示
    val showNav = chatWith == null
    // The bottom bar is dropped entirely while a chat is open, giving the chat the full height.
    Scaffold(bottomBar = {
        if (showNav) {
        Row(modifier = Modifier.fillMaxWidth().height(60.dp)
            .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
            .background(Color.White.copy(alpha = 0.94f)),
            verticalAlignment = Alignment.CenterVertically) {
            NavItem(tab, "home", "主页", Icons.Outlined.Home, Icons.Filled.Home) {
                onChatWith(null); onTab("home")
            }
            NavItem(tab, "community", "社区", Icons.Outlined.People, Icons.Filled.People) {
                onChatWith(null); onTab("community")
            }
            NavItem(tab, "farm", "农场", Icons.Outlined.Yard, Icons.Filled.Yard, Color(0xFF4CAF50), Color(0xFF2E7D32), R.drawable.farm_icon_nav) {
                onChatWith(null); onTab("farm")
            }
            // Unlike the other tabs, messages keeps chatWith, so an open chat is still shown when
            // returning to this tab.
            NavItem(tab, "messages", "消息", Icons.Outlined.ChatBubble, Icons.Filled.ChatBubble) { onTab("messages") }
            NavItem(tab, "me", "我的", Icons.Outlined.Person, Icons.Filled.Person) {
                onChatWith(null); onTab("me")
            }
        }
        }
    }) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad).background(creamBg)) {
            when (tab) {
                "home" -> HomeScreen(
                    characters = list,
                    onCharacterClick = onOpenCharacter,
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
                        // The farm state is loaded once each time the news view is opened. A null
                        // state gives an empty keeper name and portrait.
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
                        // This uses the same filter as the care candidates, so any character that
                        // receives a care message appears in this list.
                        val open = list.filter { it.status=="ready" && ChatStore.histories.containsKey(it.id) }
                        // Unread is cleared for the character before the chat opens.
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
        // This dialog is drawn after the Scaffold so it sits above whatever tab is showing.
        AppConfirmDialog(
            title = "请注册登录",
            detail = "创建虚拟人需要注册登录后使用，注册后即可解锁全部功能。",
            confirmText = "去登录",
            onConfirm = { showLoginDialog = false; onLogin() },
            onDismiss = { showLoginDialog = false })
    }
}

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
    // weight(1f) gives each of the five items an equal share of the row.
    Column(modifier = Modifier.weight(1f).fillMaxWidth()
        .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center) {
        // iconRes 0 means no drawable, so the vector icon is used. The drawable path shows
        // selection through its size and alpha and does not take the press scale.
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
