package ai.mimerel.app.ui.screens

import ai.mimerel.app.R
import ai.mimerel.app.data.Api
import ai.mimerel.app.ui.theme.bgCard
import ai.mimerel.app.ui.theme.border1
import ai.mimerel.app.ui.theme.btnPinkA
import ai.mimerel.app.ui.theme.btnPinkB
import ai.mimerel.app.ui.theme.pinkDeep
import ai.mimerel.app.ui.theme.textSub
import ai.mimerel.app.ui.theme.textWarm
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** 简介字数上限：编辑框最多三行 */
const val BIO_MAX_LEN = 50

/** 自定义头像；相对地址拼在网关地址后 */
@Composable
fun OwnedAvatar(url: String, size: Int, modifier: Modifier = Modifier) {
    AsyncImage(if (url.startsWith("http")) url else Api.gatewayUrl + url.trimStart('/'), "头像",
        modifier.size(size.dp), contentScale = ContentScale.Crop)
}

@Composable
private fun MeCard(onClick: (() -> Unit)?, content: @Composable () -> Unit) {
    val colors = CardDefaults.cardColors(containerColor = bgCard)
    val border = BorderStroke(1.dp, border1)
    if (onClick != null) Card(onClick, Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = colors, border = border) { content() }
    else Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = colors, border = border) { content() }
}

/** 贝壳余额卡，点击去充值 */
@Composable
fun ShellsBalanceCard(balance: Int, onOpen: () -> Unit) {
    MeCard(onOpen) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("我的贝壳", color = textWarm, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("🐚 $balance", color = pinkDeep, fontSize = 22.sp, fontWeight = FontWeight.Black)
            }
            Text("充值", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(14.dp))
                    .background(Brush.horizontalGradient(listOf(btnPinkA, btnPinkB)))
                    .padding(horizontal = 14.dp, vertical = 6.dp))
        }
    }
}

/** 官方公众号二维码卡 */
@Composable
fun OfficialWechatQrCard() {
    MeCard(null) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Image(painterResource(R.drawable.official_wechat_qr), "公众号二维码",
                Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)))
            Column {
                Text("关注官方公众号", color = textWarm, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("微信扫码关注，新角色与活动福利第一时间知道", color = textSub, fontSize = 12.sp)
            }
        }
    }
}

/** 我的法宝卡（头像框、气泡等装扮），点击去商城 */
@Composable
fun MeschaDecorationsCard(onShop: () -> Unit) {
    MeCard(onShop) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("我的法宝", color = textWarm, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("去商城", color = pinkDeep, fontSize = 12.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text("我的装扮与道具，去商城挑选更多", color = textSub, fontSize = 12.sp)
        }
    }
}

@Composable
private fun RowScope.QuickItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, tint = pinkDeep, modifier = Modifier.size(22.dp))
        Spacer(Modifier.height(4.dp))
        Text(label, color = textWarm, fontSize = 12.sp)
    }
}

/** 快捷入口：贝壳数 + 设置、商城、帮助、反馈、关于（可空的三个入口暂无页面，不显示） */
@Composable
fun MeQuickSection(onSettings: () -> Unit, onShop: () -> Unit, onHelp: () -> Unit, onFeedback: () -> Unit, onAbout: () -> Unit,
                   shellsLabel: String, shellsHint: String, onV2Management: (() -> Unit)?, onMechaZhan: (() -> Unit)?,
                   onWiki: (() -> Unit)?) {
    MeCard(null) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("快捷入口", color = textWarm, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("$shellsHint · 🐚 $shellsLabel", color = textSub, fontSize = 12.sp)
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth()) {
                QuickItem(Icons.Filled.Settings, "设置", onSettings)
                QuickItem(Icons.Filled.Storefront, "商城", onShop)
                QuickItem(Icons.AutoMirrored.Filled.HelpOutline, "帮助", onHelp)
                QuickItem(Icons.Filled.Feedback, "反馈", onFeedback)
                QuickItem(Icons.Filled.Info, "关于", onAbout)
            }
        }
    }
    Spacer(Modifier.height(10.dp))
}

/** 关注数（本地 "follows"）与粉丝数（网关），refreshKey 变了就重新读 */
@Composable
fun MyFollowsSection(onFollows: () -> Unit, onFans: () -> Unit, refreshKey: Int) {
    val ctx = LocalContext.current
    var follows by remember { mutableStateOf(0) }
    var fans by remember { mutableStateOf(0) }
    LaunchedEffect(refreshKey) {
        follows = ctx.getSharedPreferences("follows", Context.MODE_PRIVATE).getStringSet("ids", emptySet())!!.size
        // 拉取失败保持原值
        try { fans = Api.gateway.getFans().ids.size } catch (_: Exception) {}
    }
    MeCard(null) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            listOf(Triple("关注", follows, onFollows), Triple("粉丝", fans, onFans)).forEach { (label, n, onClick) ->
                Column(Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("$n", color = textWarm, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(label, color = textSub, fontSize = 12.sp)
                }
            }
        }
    }
}
