/*
 * Shows one character's detail page: portrait, follow toggle, persona, intimacy progress, gallery,
 * an optional video link, voice chips with sample playback, and action buttons whose handling is
 * left to the caller's callbacks. Follow state is read from the "follows" SharedPreferences set
 * and changed through DetailScreenToggleFollowAction, which shares the followed and syncing states
 * with the button. Intimacy is fetched once per character id. One remembered MediaPlayer plays
 * every voice sample and is handed to DetailScreenPlayerDisposable when the page leaves
 * composition.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.Character
import ai.mimerel.app.data.IntimacyInfo
import ai.mimerel.app.data.Voice
import ai.mimerel.app.ui.theme.PrimaryButton
import ai.mimerel.app.ui.theme.btnPinkA
import ai.mimerel.app.ui.theme.btnPinkB
import ai.mimerel.app.ui.theme.creamBg
import ai.mimerel.app.ui.theme.glass
import ai.mimerel.app.ui.theme.pinkDeep
import ai.mimerel.app.ui.theme.pinkSoft
import ai.mimerel.app.ui.theme.skyDeep
import ai.mimerel.app.ui.theme.skySoft
import ai.mimerel.app.ui.theme.textSub
import ai.mimerel.app.ui.theme.textWarm
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.tasks.await

/**
 * 角色详情：肖像、名字、关注、人设、亲密度、相册、动态视频、音色试听与选择，
 * 以及通话 / 聊天 / 生成视频；自己的角色（onDeleteChat 非空）还能删聊天记录。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DetailScreen(
    character: Character,
    voices: List<Voice>,
    voiceId: String,
    onVoice: (String) -> Unit,
    onBack: () -> Unit,
    onCall: () -> Unit,
    onChat: () -> Unit,
    onVideo: () -> Unit,
    onDeleteChat: (() -> Unit)?,
) {
    val ctx = LocalContext.current
    // This scope is tied to the composition and is passed to the follow action.
    val scope = rememberCoroutineScope()
    // 关注：本地 "follows" 里的 ids，切换后整组同步到网关
    val followPref = remember { ctx.getSharedPreferences("follows", Context.MODE_PRIVATE) }
    // getStringSet returns the given empty default when "ids" is absent. Keying on character.id
    // re-reads membership when the character changes, so a set {"a","b"} marks character "b" as
    // followed.
    val followed = remember(character.id) { mutableStateOf(character.id in followPref.getStringSet("ids", emptySet())!!) }
    // Remembered without a key, so its value carries over when character.id changes.
    val syncing = remember { mutableStateOf(false) }
    // Rebuilt on every recomposition and invoked by the follow button's click.
    val toggleFollow = DetailScreenToggleFollowAction(followPref, character, scope, followed, syncing)
    // 试听播放器，离开页面时释放
    val player = remember { MediaPlayer() }
    DisposableEffect(player) { DetailScreenPlayerDisposable(player) }
    // Holds the id of the voice whose sample was started last; the completion listener clears it.
    var playing by remember { mutableStateOf<String?>(null) }
    // Remembered without a key, so after a character change the previous value stays on screen
    // until the new fetch overwrites it or fails.
    var intimacy by remember { mutableStateOf(IntimacyInfo()) }
    // A change of character.id cancels the running fetch and starts a new one.
    LaunchedEffect(character.id) {
        // 未登录时带空 id_token；失败保持默认"相识"
        try {
            // getIdToken(false) does not force a refresh, and await suspends on the Task; a
            // missing user or token falls back to "".
            val token = AuthStore.user?.getIdToken(false)?.await()?.token ?: ""
            intimacy = Api.gateway.intimacy(character.id, token)
        } catch (_: Exception) {}
    }

    // 试听：从网关拉取示例音频
    fun playSample(v: Voice) {
        try {
            // reset returns the player to its idle state so that a new data source can be set even
            // while another sample is playing.
            player.reset()
            // Leading slashes are trimmed before joining, so "/voices/a.mp3" becomes gatewayUrl +
            // "voices/a.mp3"; the result has a separating slash only if gatewayUrl ends with one.
            player.setDataSource(Api.gatewayUrl + v.sample_url.trimStart('/'))
            // prepareAsync returns before the audio is ready, so playback starts from the prepared
            // listener.
            player.setOnPreparedListener { player.start() }
            player.setOnCompletionListener { playing = null }
            player.prepareAsync()
            // playing is set as soon as preparation is requested; if any earlier call throws, it
            // keeps its old value.
            playing = v.id
        } catch (_: Exception) {}
    }

    Column(Modifier.fillMaxSize().background(creamBg).verticalScroll(rememberScrollState())) {
        // An aspect ratio of 0.8 makes the height width / 0.8, so a 360dp-wide screen gets a
        // 450dp-tall portrait.
        Box(Modifier.fillMaxWidth().aspectRatio(0.8f)) {
            AsyncImage(Api.gatewayUrl + character.portrait.trimStart('/'), character.name, Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop)
            IconButton(onClick = onBack, modifier = Modifier.padding(8.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White)
            }
        }
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(character.name, color = textWarm, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                // Clicks are ignored while syncing is true, so a second toggle cannot start before
                // the first one finishes.
                Text(if (followed.value) "已关注" else "关注",
                    modifier = Modifier.clip(RoundedCornerShape(16.dp))
                        .background(if (followed.value) SolidColor(pinkSoft.copy(alpha = 0.4f)) else Brush.horizontalGradient(listOf(btnPinkA, btnPinkB)))
                        .clickable(enabled = !syncing.value) { toggleFollow() }
                        .padding(horizontal = 16.dp, vertical = 7.dp),
                    color = if (followed.value) pinkDeep else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            if (character.persona.isNotBlank()) Text(character.persona, color = textSub, fontSize = 14.sp, lineHeight = 21.sp)

            // 亲密度：等级 + 到下一级的进度；满级时 next 为空
            Column(Modifier.fillMaxWidth().glass(18.dp, alpha = 0.7f).padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("亲密度", color = textWarm, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text(intimacy.level, color = pinkDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(8.dp))
                // The indicator is drawn from intimacy.progress converted to a fraction.
                LinearProgressIndicator(progress = { intimacy.progress.toFloat() }, modifier = Modifier.fillMaxWidth(),
                    color = btnPinkB, trackColor = pinkSoft.copy(alpha = 0.3f))
                Spacer(Modifier.height(6.dp))
                // For example, score 120 with next 200 shows "120 / 200"; a null next shows the
                // score followed by the max-level text.
                Text(intimacy.next?.let { "${intimacy.score} / $it" } ?: "${intimacy.score} · 已满级", color = textSub, fontSize = 12.sp)
            }

            // The album section, header included, is hidden when the gallery is empty.
            if (character.gallery.isNotEmpty()) {
                Text("相册", color = textWarm, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(character.gallery) { g ->
                        AsyncImage(Api.gatewayUrl + g.trimStart('/'), null,
                            Modifier.size(110.dp, 140.dp).clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.Crop)
                    }
                }
            }
            // 动态视频交给系统播放器；相对路径拼在网关地址后
            if (character.video_url.isNotBlank()) {
                // Any value starting with "http", including https, is used unchanged.
                val url = if (character.video_url.startsWith("http")) character.video_url
                          else Api.gatewayUrl + character.video_url.trimStart('/')
                Row(Modifier.fillMaxWidth().glass(18.dp, alpha = 0.7f)
                    .clickable {
                        try {
                            // NEW_TASK lets the start work from a non-Activity context; if the
                            // start throws, for example because no app handles video, the
                            // exception is swallowed and the tap does nothing.
                            ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (_: Exception) {}
                    }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.PlayCircle, null, tint = pinkDeep, modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("播放动态视频", color = textWarm, fontSize = 15.sp)
                }
            }

            // 音色：与角色同性别的音色（非 male 都归女声），点一下即选中并试听
            val pool = voices.filter { v -> if (character.gender == "male") v.gender == "male" else v.gender != "male" }
            // If no voice matches the character's gender, the whole voice section is hidden.
            if (pool.isNotEmpty()) {
                Column {
                    Text("TA 的声音", color = textWarm, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text("点一下即可试听", color = textSub, fontSize = 12.sp)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    pool.forEach { v ->
                        val sel = voiceId == v.id
                        // One tap both reports the selection to the caller and starts that voice's
                        // sample.
                        Row(Modifier.clip(RoundedCornerShape(18.dp))
                            .background(if (sel) Brush.linearGradient(listOf(btnPinkA, btnPinkB)) else SolidColor(skySoft.copy(0.6f)))
                            .clickable { onVoice(v.id); playSample(v) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // The icon turns white for the selected chip or the one whose sample
                            // is playing, while the text turns white only for the selected one.
                            Icon(Icons.AutoMirrored.Filled.VolumeUp, null, Modifier.size(14.dp),
                                tint = if (sel || playing == v.id) Color.White else skyDeep)
                            Spacer(Modifier.width(4.dp))
                            Text(v.name, color = if (sel) Color.White else textWarm, fontSize = 14.sp)
                        }
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // What call and chat actually do is decided by the caller's callbacks.
                PrimaryButton("语音通话", onCall, Modifier.weight(1f))
                PrimaryButton("发消息", onChat, Modifier.weight(1f))
            }
            Text("生成动态视频", modifier = Modifier.fillMaxWidth().glass(25.dp, alpha = 0.7f).clickable(onClick = onVideo)
                .padding(vertical = 14.dp), color = skyDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
            // The delete option is shown only when the caller supplies a callback.
            if (onDeleteChat != null) {
                Text("删除聊天记录", modifier = Modifier.fillMaxWidth().clickable(onClick = onDeleteChat).padding(vertical = 10.dp),
                    color = textSub, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
        }
    }
}
