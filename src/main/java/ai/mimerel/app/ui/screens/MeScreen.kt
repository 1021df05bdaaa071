/*
 * Renders the personal page: a profile card, the shell balance and several entry cards, the user's
 * own characters, and an account card, all inside a scrolling column with pull-to-refresh. Profile
 * fields live in remembered states seeded from the Api cache. A LaunchedEffect keyed on the
 * signed-in user pulls the profile and then re-reads that cache, so signing in and signing out
 * both repaint the screen. A new avatar goes from the system content picker into pickedUri, then
 * through AvatarCropDialog, then into uploadAvatarBytes, which stores the returned address.
 * Nickname and bio are edited in a bottom sheet and reach Api.saveProfile only on Save, while
 * logout runs its clean-up steps in order inside one coroutine.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.Character
import ai.mimerel.app.data.ProfileSync
import ai.mimerel.app.rtc.VoiceMsgs
import ai.mimerel.app.ui.theme.AppConfirmDialog
import ai.mimerel.app.ui.theme.bgCard
import ai.mimerel.app.ui.theme.bgDeep
import ai.mimerel.app.ui.theme.border1
import ai.mimerel.app.ui.theme.gradMeBottom
import ai.mimerel.app.ui.theme.gradMeMid
import ai.mimerel.app.ui.theme.gradMeTop
import ai.mimerel.app.ui.theme.pinkDeep
import ai.mimerel.app.ui.theme.pinkMain
import ai.mimerel.app.ui.theme.textMute
import ai.mimerel.app.ui.theme.textSub
import ai.mimerel.app.ui.theme.textWarm
import ai.mimerel.app.ui.theme.violetGrad

import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Filters the full character list locally and routes every navigation through callbacks, so the
 * screen opens no other page itself. Callbacks declared with `= {}` do nothing when the caller
 * leaves them out. onRefreshCharacters is a suspend function so a refresh can wait for it to
 * finish.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeScreen(
    characters: List<Character>,
    onOpenCharacter: (Character) -> Unit,
    /** 创建角色（未注册时调用方先弹登录提示） */
    onCreate: () -> Unit,
    onSettings: () -> Unit,
    onLogin: () -> Unit,
    /** 开通会员 */
    onPay: () -> Unit,
    /** 贝壳卡点击入口 */
    onBuyShell: () -> Unit,
    /** 历史已购记录入口 */
    onOrders: () -> Unit = {},
    onEarnings: () -> Unit = {},
    onLedger: () -> Unit = {},
    onInvite: () -> Unit = {},
    onTransfer: () -> Unit = {},
    /** 下拉刷新回调 */
    onRefreshCharacters: suspend () -> Unit = {},
) {
    // 自己捏的角色：owner 是本机设备 ID，或 owner_uid 是当前登录用户的 uid
    val me = characters.filter { c ->
        if (c.owner == Api.deviceId) return@filter true
        // Ownership is checked by device first, then by account. With nobody signed in, u is null
        // and only characters whose owner equals this device's ID are kept, so a character made on
        // another phone under the same uid appears here only after login.
        val u = AuthStore.user?.uid
        u != null && c.owner_uid == u
    }
    // The context is captured by the upload, profile pull, refresh and logout coroutines below.
    val ctx = LocalContext.current
    // The scope is tied to this composable, so coroutines launched for upload, refresh and logout
    // are cancelled if the screen leaves composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // 昵称为空时的默认匿名昵称
    val fallbackNick = "幻境用户·" + Api.deviceId.takeLast(4)
    // remember has no key, so the state is seeded once: from the cached nickname, or from
    // fallbackNick when that is empty. For example, a device ID ending in abcd gives the suffix
    // abcd, and an ID shorter than four characters is used whole. Later cache changes appear only
    // through the explicit re-reads in the LaunchedEffect and refreshProfile.
    val nicknameState = remember { mutableStateOf(Api.nickname.ifEmpty { fallbackNick }) }
    // The MutableState object is kept next to the delegated var so the same state can be handed to
    // refreshProfile, which writes new values back into it.
    var nickname by nicknameState
    val bioState = remember { mutableStateOf(Api.bio) }
    var userBio by bioState
    // 头像地址；空 = 没自定义头像 → 显示渐变占位
    val avatarState = remember { mutableStateOf(Api.avatar) }
    var avatarUrl by avatarState
    var showEditSheet by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }
    // Stays true for the whole upload. While it is set, the picker callback drops newly chosen
    // images, so a second pick cannot start another crop and upload.
    var uploadingAvatar by remember { mutableStateOf(false) }
    // 下拉刷新中
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    // 自增以让关注区重新加载
    val followsVersion = remember { mutableStateOf(0) }
    // 贝壳余额（本地缓存）
    val shellsState = remember { mutableStateOf(Api.shells) }
    // Seeded from the cached balance and shown twice: as a number in ShellsBalanceCard and as text
    // in MeQuickSection.
    var shells by shellsState

    /** 上传已裁切好的头像字节（JPEG），成功后更新并保存头像地址 */
    fun uploadAvatarBytes(bytes: ByteArray) {
        // The flag is raised synchronously, before the coroutine starts, so a pick arriving right
        // after the crop dialog closes is already blocked.
        uploadingAvatar = true
        scope.launch {
            try {
                // Builds a multipart part named file, with file name avatar.jpg, typing the whole
                // byte array (offset 0, length bytes.size) as image/jpeg.
                val part = MultipartBody.Part.createFormData(
                    "file", "avatar.jpg",
                    bytes.toRequestBody("image/jpeg".toMediaType(), 0, bytes.size),
                )
                // The device ID travels as its own text/plain part beside the image, and the call
                // suspends until the gateway replies.
                val reply = Api.gateway.uploadAvatar(Api.deviceId.toRequestBody("text/plain".toMediaType()), part)
                // A blank avatar field in the reply leaves the current address and cache
                // untouched, so it behaves like no change.
                if (reply.avatar.isNotBlank()) {
                    avatarUrl = reply.avatar
                    // Updates the on-screen state first, then passes the address to
                    // Api.saveAvatar, which persists it using ctx.
                    Api.saveAvatar(ctx, reply.avatar)
                }
            } catch (e: Exception) {
                // 上传失败只收起加载圈，不额外提示
            }
            // Reached both after success and after a caught exception, so the flag drops once the
            // request finishes or fails.
            uploadingAvatar = false
        }
    }

    // 跟踪 FirebaseUser 对象本身：退出登录和重新登录都会触发一次资料同步
    val user = AuthStore.user
    // The key is the user object itself, so the effect restarts whenever AuthStore.user is a
    // different object at recomposition, including a change to or from null. It also runs once on
    // first composition.
    LaunchedEffect(user) {
        // Reads AuthStore.user again instead of using the captured key, so it acts on the value
        // current when the coroutine runs.
        if (AuthStore.user != null) {
            // Because the coroutine runs in order, the pull completes before the cache re-read
            // below starts.
            ProfileSync.pullAfterLogin(ctx)
        }
        // 重新读缓存覆盖 state
        nickname = Api.nickname.ifEmpty { fallbackNick }
        // These re-reads run even with no user signed in, so after logout the states take whatever
        // the cache then holds.
        userBio = Api.bio
        avatarUrl = Api.avatar
        shells = Api.shells
        // Bumping the counter changes the refreshKey passed to MyFollowsSection, for example from
        // 0 to 1 on first composition, which signals it to reload.
        followsVersion.value++
    }
    // Holds the image chosen in the picker. While it is non-null the crop dialog is shown, and
    // both exits from the dialog reset it to null.
    val pickedUri = remember { mutableStateOf<Uri?>(null) }
    // GetContent delivers null when the user backs out of the picker; that result, and any pick
    // made during an upload, is ignored.
    val cropPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && !uploadingAvatar) pickedUri.value = uri
    }

    // The outer Box stacks the background, the refreshable content and the dialogs, with later
    // children drawn on top of earlier ones.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The full-size gradient is drawn first so every other layer sits over it.
        Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(gradMeTop, gradMeMid, gradMeBottom))))
        val scrollState = rememberScrollState()
        // onRefresh returns early while a refresh is in flight, so repeated pulls launch only one
        // coroutine.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                if (refreshing) return@PullToRefreshBox
                refreshing = true
                // 先同步资料/贝壳（ProfileSync.refresh）、重读缓存，再刷角色列表；失败不提示，转圈总会停
                scope.launch {
                    // State objects are passed instead of values so refreshProfile can write
                    // nickname, bio, avatar, shells, the follows counter and the refreshing flag
                    // back into this screen.
                    refreshProfile(ctx, onRefreshCharacters, fallbackNick, nicknameState, bioState, avatarState,
                        shellsState, followsVersion, refreshingState)
                }
            },
            modifier = Modifier.fillMaxSize(),
        ) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // Uses scrollState remembered outside PullToRefreshBox.
            Column(
                modifier = Modifier.fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 20.dp)
                    .padding(top = 24.dp, bottom = 110.dp),
            ) {
                // 顶部个人卡片，点击打开编辑
                androidx.compose.material3.Card(
                    onClick = { showEditSheet = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = bgCard),
                    border = androidx.compose.foundation.BorderStroke(1.dp, border1),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // 有头像直接显示，没有头像显示渐变圈占位
                        if (avatarUrl.isNotBlank()) {
                            // The custom avatar is clipped to a 64 dp circle, matching the size of
                            // the gradient placeholder in the other branch.
                            OwnedAvatar(url = avatarUrl, size = 64, modifier = Modifier.clip(CircleShape))
                        } else {
                            Box(
                                modifier = Modifier.size(64.dp).clip(CircleShape).background(
                                    Brush.linearGradient(listOf(pinkDeep, violetGrad))
                                ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Shows the first character of the nickname. While editing the
                                // nickname can become empty, and then the placeholder falls back
                                // to 我.
                                Text(nickname.take(1).ifEmpty { "我" }, color = bgDeep, fontSize = 24.sp, fontWeight = FontWeight.Black)
                            }
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(nickname, color = textWarm, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            // The bio and its spacer appear only for a non-blank bio, and the bio
                            // is cut to two lines.
                            if (userBio.isNotBlank()) {
                                Spacer(Modifier.height(4.dp))
                                Text(userBio, color = textMute, fontSize = 13.sp, maxLines = 2)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(18.dp))

                // 贝壳余额卡
                ShellsBalanceCard(balance = shells, onOpen = onBuyShell)

                Spacer(Modifier.height(10.dp))

                // 官方公众号二维码卡
                OfficialWechatQrCard()

                Spacer(Modifier.height(10.dp))

                // 我的法宝卡
                MeschaDecorationsCard(onBuyShell)

                Spacer(Modifier.height(10.dp))

                // 历史记录卡
                androidx.compose.material3.Card(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onOrders),
                    shape = RoundedCornerShape(16.dp),
                    colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = bgCard),
                    border = androidx.compose.foundation.BorderStroke(1.dp, border1),
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text("历史记录", color = textWarm, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Text("已购次数包与换肤套装清单（状态与有效期），点此查看", color = textSub, fontSize = 12.sp)
                    }
                }

                Spacer(Modifier.height(10.dp))

                Spacer(Modifier.height(16.dp))

                // The balance is passed as its text form. The three null handlers are passed
                // explicitly rather than left to defaults.
                // 商城即充值页；关于在设置里；帮助、反馈暂无页面
                MeQuickSection(
                    onSettings = onSettings,
                    onShop = onBuyShell,
                    onHelp = {},
                    onFeedback = {},
                    onAbout = onSettings,
                    shellsLabel = "$shells",
                    shellsHint = "我的数字资产",
                    onV2Management = null,
                    onMechaZhan = null,
                    onWiki = null,
                )

                // 我的关注 / 粉丝
                // 关注、粉丝暂无列表页，只显示数目
                MyFollowsSection(onFollows = {}, onFans = {}, refreshKey = followsVersion.value)

                Spacer(Modifier.height(16.dp))

                // 我捏的角色，末尾是创建入口
                Text("我的角色", color = textWarm, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // The row scrolls sideways with its own scroll state. Owned characters come first
                // and the create tile is always last, so with no owned characters only the tile
                // shows.
                Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    me.forEach { c ->
                        Column(modifier = Modifier.width(64.dp).clickable { onOpenCharacter(c) }, horizontalAlignment = Alignment.CenterHorizontally) {
                            // Each portrait is clipped to a circle with the card colour behind any
                            // transparent pixels.
                            OwnedAvatar(url = c.portrait, size = 56, modifier = Modifier.clip(CircleShape).background(bgCard))
                            // Names are held to one line inside the 64 dp column.
                            Text(c.name, color = textWarm, fontSize = 12.sp, maxLines = 1)
                        }
                    }
                    Column(modifier = Modifier.width(64.dp).clickable(onClick = onCreate), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(modifier = Modifier.size(56.dp).clip(CircleShape).background(bgCard).border(1.dp, border1, CircleShape), contentAlignment = Alignment.Center) {
                            Icon(Icons.Filled.Add, null, tint = pinkDeep)
                        }
                        Text("创建角色", color = textSub, fontSize = 12.sp, maxLines = 1)
                    }
                }

                Spacer(Modifier.height(16.dp))

                // 账号与钱包入口；登录后把"登录"换成"退出登录"
                androidx.compose.material3.Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = bgCard),
                    border = androidx.compose.foundation.BorderStroke(1.dp, border1),
                ) {
                    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                        // Exactly one of the login row and the logout row is shown, chosen by the
                        // user value read during this composition.
                        if (user == null) MeEntryRow(Icons.AutoMirrored.Filled.Login, "登录 / 注册", "登录后资料、关注与角色多设备同步", onLogin)
                        MeEntryRow(Icons.Filled.WorkspacePremium, "会员中心", "开通或续费会员", onPay)
                        MeEntryRow(Icons.Filled.Paid, "我的收益", "查看收益与明细", onEarnings)
                        MeEntryRow(Icons.AutoMirrored.Filled.ReceiptLong, "贝壳明细", "每一笔贝壳的收入与支出", onLedger)
                        MeEntryRow(Icons.Filled.CardGiftcard, "邀请好友", "好友注册后双方都得贝壳", onInvite)
                        MeEntryRow(Icons.Filled.SwapHoriz, "贝壳转赠", "按数字 ID 把贝壳转给好友", onTransfer)
                        // This row only opens the confirmation dialog; nothing is cleared until
                        // the user confirms.
                        if (user != null) MeEntryRow(Icons.AutoMirrored.Filled.Logout, "退出登录", "退出后本机的资料缓存会清空", { showLogoutDialog = true })
                    }
                }
            }
        }

        // 编辑个人信息 底部 sheet
        if (showEditSheet) {
            // Dismissing by swipe or by tapping outside only hides the sheet, and text already
            // typed stays in the screen's states.
            ModalBottomSheet(
                onDismissRequest = { showEditSheet = false },
                containerColor = androidx.compose.ui.graphics.Color(0xFF1B1428),
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).padding(bottom = 24.dp)) {
                    Text("编辑个人资料", color = textWarm, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(14.dp))

                    // 头像——点击圆圈选图，裁切后上传
                    Text("头像", color = textMute, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    Box(contentAlignment = Alignment.Center) {
                        if (avatarUrl.isNotBlank()) {
                            OwnedAvatar(
                                url = avatarUrl, size = 72,
                                modifier = Modifier.clip(CircleShape)
                                    .background(bgCard).clickable { cropPicker.launch("image/*") },
                            )
                        } else {
                            Box(
                                modifier = Modifier.size(72.dp).clip(CircleShape)
                                    .background(Brush.linearGradient(listOf(pinkDeep, violetGrad)))
                                    .clickable { cropPicker.launch("image/*") },
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(nickname.take(1).ifEmpty { "我" }, color = bgDeep, fontSize = 24.sp, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                    Text("📷 点击圆圈：裁切后上传 · 长按：回合制个性化对话框（下版）", color = textSub, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))

                    Spacer(Modifier.height(14.dp))

                    // 昵称及字数上限提示
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("昵称", color = textMute, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        // The counter reads the live nickname length, so it moves with every
                        // keystroke.
                        Text("${nickname.length} / 32", color = textSub, fontSize = 10.sp)
                    }
                    // Each keystroke writes straight into the nickname state that also drives the
                    // profile card, so the card shows unsaved text. Pasting 40 characters keeps
                    // the first 32.
                    OutlinedTextField(
                        value = nickname,
                        onValueChange = { nickname = it.take(32) },  // 裁剪安全上限
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        placeholder = { Text("起个你喜欢的名字（2~8 个字）", color = textMute) },
                        colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textWarm,
                            unfocusedTextColor = textWarm,
                            cursorColor = pinkMain,
                            focusedBorderColor = pinkDeep,
                            unfocusedBorderColor = border1,
                        ),
                    )
                    Spacer(Modifier.height(14.dp))

                    // 个人简介
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("简介", color = textMute, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        // BIO_MAX_LEN sets both this counter's limit and the cut applied to input.
                        Text("${userBio.length} / $BIO_MAX_LEN", color = textSub, fontSize = 10.sp)
                    }
                    // The bio is cut to BIO_MAX_LEN on every change and shown in up to three
                    // lines, at least 72 dp tall.
                    OutlinedTextField(
                        value = userBio,
                        onValueChange = { userBio = it.take(BIO_MAX_LEN) },
                        singleLine = false, maxLines = 3,
                        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 72.dp),
                        shape = RoundedCornerShape(10.dp),
                        placeholder = { Text("一句话介绍自己（如：找树洞/想讨论恋爱/就图个耳根清净）", color = textMute) },
                        colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textWarm,
                            unfocusedTextColor = textWarm,
                            cursorColor = pinkMain,
                            focusedBorderColor = pinkDeep,
                            unfocusedBorderColor = border1,
                        ),
                    )
                    Spacer(Modifier.height(6.dp))
                    Text("✨ 简介与昵称/头像同步到所有设备 · 想删除账号到设置 → 账号 → 注销", color = textSub, fontSize = 10.sp, lineHeight = 13.sp)
                    Spacer(Modifier.height(16.dp))

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Cancel only hides the sheet and leaves the nickname and bio states as
                        // they were typed.
                        Box(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(bgCard)
                                .border(1.dp, border1, RoundedCornerShape(10.dp))
                                .clickable { showEditSheet = false }
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) { Text("取消", color = textWarm, fontSize = 14.sp) }
                        Spacer(Modifier.width(10.dp))
                        // Save trims before capping, so "  Ann  " becomes "Ann". A nickname that
                        // is empty after trimming saves nothing, and the sheet closes either way.
                        Button(
                            onClick = {
                                // 入参裁切
                                val n = nickname.trim().take(32)
                                val b = userBio.trim().take(BIO_MAX_LEN)
                                if (n.isNotEmpty()) {
                                    nickname = n; userBio = b
                                    // Both fields are written together. An empty bio is allowed;
                                    // only the nickname decides whether anything is saved.
                                    Api.saveProfile(ctx, n, b)
                                }
                                showEditSheet = false
                            },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = pinkMain, contentColor = bgDeep),
                            shape = RoundedCornerShape(10.dp),
                        ) { Text("保存", fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
        }

        // 头像裁切弹窗
        val pickedNow = pickedUri.value
        // The crop dialog is placed outside PullToRefreshBox, so it covers the whole screen
        // whenever a picked Uri is pending.
        if (pickedNow != null) {
            // onDone clears pickedUri before starting the upload, so the dialog leaves composition
            // while the request runs; onCancel only clears it.
            AvatarCropDialog(
                uri = pickedNow,
                onDone = { bytes ->
                    pickedUri.value = null  // 立即关闭裁切弹窗
                    uploadAvatarBytes(bytes)
                },
                onCancel = { pickedUri.value = null },
            )
        }

        // 退出登录确认：网关解绑本机、Firebase 登出、清本地资料缓存与语音消息
        if (showLogoutDialog) {
            // Confirming closes the dialog at once, then runs the clean-up steps one after another
            // in a single coroutine. If a step throws, the steps after it do not run.
            AppConfirmDialog(
                title = "退出登录",
                detail = "退出后本机的昵称、头像、关注等缓存会清空，重新登录即可同步回来。",
                confirmText = "退出",
                onConfirm = {
                    showLogoutDialog = false
                    scope.launch {
                        // The device logout call comes first, before the auth session is dropped;
                        // the profile cache and voice messages are cleared after that.
                        logoutDevice()
                        AuthStore.logout()
                        ProfileSync.clearOnLogout(ctx)
                        VoiceMsgs.clearAll(ctx)
                    }
                },
                onDismiss = { showLogoutDialog = false })
        }
    }
}

/**
 * Draws one tappable row of the account card: the whole row is the click target, the title doubles
 * as the icon's content description, the subtitle is held to one line, and the trailing arrow has
 * no description.
 */
@Composable
private fun MeEntryRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, title, tint = pinkDeep, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = textWarm, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = textSub, fontSize = 12.sp, maxLines = 1)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = textSub)
    }
}
