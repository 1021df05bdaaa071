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

class MainActivity : ComponentActivity() {

    // 通话进行中回到前台时自增，作为路由重算的 key
    private val resumeCallTick = mutableStateOf(0)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this new intent instead of the one that
        // started the activity.
        setIntent(intent)
        // The tick change re-keys the navigation effect below, so a relaunch intent during a call
        // returns to the call screen.
        if (CallSession.active) resumeCallTick.value++
    }

    // 通话进行中回到前台：重新应用音频路由并触发路由重算。
    override fun onResume() {
        super.onResume()
        if (CallSession.active) {
            // Audio routing may have changed while the activity was in the background, so it is
            // reapplied before the route check is retriggered.
            CallSession.player?.reapplyRoute(this)
            resumeCallTick.value++
        }
    }

    // 进入画中画（9:16 竖屏比例），失败返回 false。
    fun enterCallPip(): Boolean {
        // Already in picture-in-picture counts as success, so the mode is not entered a second
        // time.
        if (isInPictureInPictureMode) return true
        return try {
            // Any exception thrown while entering yields false instead of propagating.
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build())
        } catch (_: Exception) { false }
    }

    // 画中画状态回传给 CallPip。
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        CallPip.setInPip(isInPictureInPictureMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These run before setContent because the composed screens read Api and the stores right
        // away.
        Api.init(this)
        ChatStore.init(this)
        AuthStore.init()
        setContent {
            val nav = rememberNavController()
            var sel by remember { mutableStateOf<Character?>(null) }
            var voices by remember { mutableStateOf<List<Voice>>(emptyList()) }
            var chars by remember { mutableStateOf<List<Character>>(emptyList()) }
            val ctx = LocalContext.current
            // 按角色保存用户选的音色（character_id → voice_id）
            val voicePref = remember { ctx.getSharedPreferences("voice_sel", android.content.Context.MODE_PRIVATE) }
            // Every stored value is turned into a string with toString, whatever type it was saved
            // as.
            var voiceSel by remember { mutableStateOf(voicePref.all.mapValues { it.value.toString() }) }
            var mainTab by remember { mutableStateOf("home") }
            var editChar by remember { mutableStateOf<Character?>(null) }
            var splashDone by remember { mutableStateOf(false) }
            // This scope lives as long as the whole content, not the pay route, so a refresh keeps
            // running after the pay screen is popped.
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
                // Does nothing when auth is disabled or nobody is logged in.
                if (!AuthStore.enabled || AuthStore.user == null) return
                scope.launch {
                    // Up to 5 attempts with 1500 ms after each failed or still-free one, so about
                    // 7.5 s at most. A null token also waits and retries.
                    for (attempt in 0 until 5) {
                        try {
                            val token = AuthStore.user?.getIdToken(false)?.await()?.token
                            if (token != null) {
                                val reply = Api.gateway.bindAccount(AuthBind(token, Api.deviceId))
                                // The tier is stored on every reply, including "free", so local
                                // state tracks the latest server answer.
                                AuthStore.setMember(reply.member_tier, reply.member_expire)
                                if (reply.member_tier != "free") return@launch
                            }
                        } catch (_: Exception) {
                        }
                        delay(1500L)
                    }
                }
            }

            LaunchedEffect(Unit) { voices = bootstrapVoices(ctx) }
            var useDefault by remember { mutableStateOf(AuthStore.user != null) }   // 是否已登录
            // Re-runs on login and logout, updating the flag and refetching characters for the new
            // identity.
            LaunchedEffect(AuthStore.user) {
                useDefault = AuthStore.user != null
                refreshCharacters()
            }

            // The activity's state object is read here so that its value can key the effect.
            val callTick = remember { resumeCallTick }
            // 启动完成后若通话仍在进行，回到通话页
            LaunchedEffect(splashDone, chars, callTick.value) {
                // Needs a selected character to build the call screen. The current-route check
                // avoids pushing a second call entry. The chars key re-checks once characters
                // arrive.
                if (splashDone && CallSession.active && sel != null && nav.currentDestination?.route != "call") {
                    nav.navigate("call")
                }
            }
            NavHost(nav, startDestination = "splash") {
                composable("splash") { splashRoute(nav) { splashDone = it } }
                composable("main") { mainRoute(nav, chars, mainTab, { mainTab = it }, { editChar = it }, { sel = it }) }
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
                // A successful login marks the user type as "full" before leaving the login
                // screen.
                composable("login") { LoginScreen({ nav.popBackStack() }) { Api.saveUserType(ctx, "full"); nav.popBackStack() } }
                composable("pay") { PayScreen({ nav.popBackStack() }) { refreshMemberAfterPay(appScope) } }
                composable("pay/member") { PayMemberScreen({ nav.popBackStack() }) { refreshMemberAfterPay(appScope) } }
                composable("videogen") { videogenRoute(nav) { sel = it } }
            }
        }
    }
}
