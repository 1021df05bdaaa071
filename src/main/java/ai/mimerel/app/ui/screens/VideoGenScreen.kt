/*
 * Turns a character's portrait, or an image the user picks, plus a text prompt into a generated
 * video, then saves that video to app storage. The composable holds all the state (chosen image,
 * prompt, busy flag, status text, result URL and saved flag) and hands it to two top-level
 * helpers. startGenerate receives setter lambdas, while download receives the raw MutableState
 * holders for busy, saved and status. Generation uploads, creates a task and polls it in a
 * coroutine on the composition's scope; once a URL arrives, the bottom bar swaps the generate
 * button for save and regenerate buttons. Saving writes filesDir/ai_videos/<character id>.mp4, and
 * the saved flag starts true if that file already exists.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Character
import ai.mimerel.app.ui.theme.*
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Composable
fun VideoGenScreen(character: Character, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means nothing has been picked, so the preview falls back to the character portrait and
    // no image part is uploaded.
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    var prompt by remember {
        // The prompt is prefilled so a user can generate without typing; startGenerate trims it
        // before sending.
        mutableStateOf("画面中的人物轻轻眨眼，自然地微笑，微微歪头看向镜头，动作轻柔自然，画面稳定")
    }
    // busy and status are kept as MutableState holders as well as delegates because download needs
    // the holders themselves to update them from its coroutine.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    // Empty means no finished video in this session; a non-empty value switches the bottom bar to
    // the save and regenerate pair.
    var videoUrl by remember { mutableStateOf("") }
    // 之前生成过就直接显示"已保存"
    val savedState = remember {
        // This is evaluated once when first composed, against the same path download writes, so an
        // earlier saved file for this character id counts as saved.
        mutableStateOf(File(context.filesDir, "ai_videos/${character.id}.mp4").exists())
    }
    var saved by savedState

    // GetContent delivers null when the user backs out, so a cancelled pick leaves the current
    // image and the saved flag unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            imageUri = uri
            saved = false   // 换了图片，就不算"已保存"
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(creamBg, pinkSoft.copy(alpha = 0.4f))))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null, tint = textWarm) }
                Text("AI 动态视频", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = textWarm)
                Spacer(Modifier.width(8.dp))
                Text(
                    "15 秒 · MiniMax H3",
                    modifier = Modifier.clip(RoundedCornerShape(10.dp))
                        .background(skyBlue.copy(alpha = 0.18f)).padding(horizontal = 8.dp, vertical = 3.dp),
                    color = skyDeep, fontSize = 11.sp
                )
            }

            // The image box below opens the picker only while no job is running, so the upload
            // source cannot change mid-task.
            Spacer(Modifier.height(16.dp))
            // 图片区（默认就是角色形象）
            Box(
                modifier = Modifier.fillMaxWidth().aspectRatio(0.9f)
                    .clip(RoundedCornerShape(32.dp))
                    .clickable(enabled = !busy) { picker.launch("image/*") }
            ) {
                // A picked imageUri wins; otherwise leading slashes are stripped from the portrait
                // path before it is appended to the gateway base, e.g. "/p/a.png" becomes
                // gatewayUrl + "p/a.png".
                AsyncImage(
                    model = imageUri ?: (Api.gatewayUrl + character.portrait.trimStart('/')),
                    contentDescription = character.name,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                )
                Box(
                    modifier = Modifier.align(Alignment.BottomStart).padding(12.dp)
                        .clip(RoundedCornerShape(14.dp)).background(Color.Black.copy(alpha = 0.45f))
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.AddAPhoto, null, tint = Color.White, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(
                            if (imageUri == null) "当前：角色形象 · 点击换图" else "已选图片 · 点击更换",
                            color = Color.White, fontSize = 12.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier
                    .glass(28.dp, 0.55f)
                    .padding(20.dp)
            ) {
                Text("想让 TA 怎么动？", color = pinkDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                // Editing is disabled while busy; the prompt value at click time is what
                // startGenerate sends.
                BasicTextField(
                    value = prompt, onValueChange = { prompt = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    textStyle = TextStyle(color = textWarm, fontSize = 14.sp, lineHeight = 22.sp),
                    cursorBrush = SolidColor(pinkPrimary),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxWidth()) {
                            // The placeholder is drawn before inner() only while the prompt is
                            // empty, so the cursor and typed text sit on top of it.
                            if (prompt.isEmpty()) Text(
                                "描述一下画面，比如：她微笑着向你挥手，头发轻轻飘动",
                                color = textSub, fontSize = 14.sp
                            )
                            inner()
                        }
                    }
                )
            }

            Spacer(Modifier.height(14.dp))
            if (status.isNotEmpty()) {
                // skyDeep marks progress while a job runs, and pinkDeep marks final messages such
                // as success, failure or timeout.
                Text(status, color = if (busy) skyDeep else pinkDeep, fontSize = 13.sp, lineHeight = 20.sp)
                Spacer(Modifier.height(10.dp))
            }
            // This shows only when a saved file exists and no new video has been produced in this
            // session, warning that regenerating replaces it.
            if (saved && videoUrl.isEmpty()) {
                Text(
                    "这部角色已有动态视频，通话时会自动播放；重新生成会覆盖它～",
                    color = textSub, fontSize = 12.sp, lineHeight = 18.sp
                )
            }
            // 给底部固定按钮留出空间，避免最后的提示文字被盖住
            Spacer(Modifier.height(120.dp))
        }

        // ---- 底部固定按钮区（不受页面滚动影响）----
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, creamBg.copy(alpha = 0.85f), creamBg)))
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(top = 28.dp, bottom = 16.dp)
        ) {
            // The pair appears once a URL exists and disappears after a successful save sets saved
            // to true, which returns the bar to the single generate button.
            if (videoUrl.isNotEmpty() && !saved) {
                // 生成完了还没保存：给两个按钮 下载 / 再来一条
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Row(
                        modifier = Modifier.weight(1f).clip(RoundedCornerShape(24.dp))
                            .background(Brush.linearGradient(listOf(btnSkyA, btnSkyB)))
                            .clickable(enabled = !busy) {
                                // videoUrl is captured at click time; download reports back
                                // through the shared busy, saved and status holders.
                                download(scope, busyState, savedState, statusState, context, character, videoUrl)
                            }
                            .padding(vertical = 14.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The spinner replaces the icon whenever busy is set, whether a save or a
                        // new generation is running.
                        if (busy) CircularProgressIndicator(
                            modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp
                        )
                        else Icon(Icons.Default.Download, null, tint = Color.White, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("保存到手机", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                    Row(
                        modifier = Modifier.weight(1f).clip(RoundedCornerShape(24.dp))
                            .background(pinkSoft.copy(alpha = 0.6f))
                            .clickable(enabled = !busy) {
                                // Regenerating clears videoUrl first, which immediately swaps this
                                // pair back to the generate button while the new job runs.
                                startGenerate(scope, setBusy = { busy = it }, setVideoUrl = { videoUrl = it },
                                    setStatus = { status = it }, character, prompt, imageUri, context)
                            }
                            .padding(vertical = 14.dp),
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Text("重新生成", color = pinkDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                // 默认：只显示生成按钮
                Box(modifier = Modifier.fillMaxWidth()) {
                    // While busy, the label mirrors the latest status text and falls back to a
                    // generic label when status is empty.
                    PrimaryButton(
                        text = if (busy) status.ifEmpty { "生成中…" } else "生成视频",
                        onClick = {
                            startGenerate(scope, setBusy = { busy = it }, setVideoUrl = { videoUrl = it },
                                setStatus = { status = it }, character, prompt, imageUri, context)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy
                    )
                    // 右上角"即将开放"角标
                    Text(
                        "即将开放",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = 4.dp, y = (-12).dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(btnPinkB)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/** 上传素材 → 创建任务 → 后台轮询直到出视频（整个过程在后台跑，不阻塞界面）。 */
private fun startGenerate(
    scope: CoroutineScope,
    setBusy: (Boolean) -> Unit,
    setVideoUrl: (String) -> Unit,
    setStatus: (String) -> Unit,
    character: Character,
    prompt: String,
    imageUri: Uri?,
    context: Context
) {
    // These setters run synchronously before the coroutine starts, so the busy state and the
    // cleared result show up in the UI at once.
    setBusy(true)
    setVideoUrl("")
    setStatus("正在上传素材…")
    scope.launch {
        try {
            // Character id and trimmed prompt go as plain-text multipart fields.
            val idP = character.id.toRequestBody("text/plain".toMediaType())
            val promptP = prompt.trim().toRequestBody("text/plain".toMediaType())

            // Without a picked image, part stays null; a picked image is handed to
            // ReadImageBytesAction on the IO dispatcher, and a null result also leaves part null.
            // A non-null result is always labeled upload.jpg with type image/jpeg.
            val part = imageUri?.let { uri ->
                withContext(Dispatchers.IO, ReadImageBytesAction(context, uri))
                    ?.let {
                        MultipartBody.Part.createFormData(
                            "image", "upload.jpg",
                            it.toRequestBody("image/jpeg".toMediaType())
                        )
                    }
            }

            // Task creation and each poll run on IO; the returned task is the handle passed to
            // every fetchVideoTask call.
            val task = withContext(Dispatchers.IO) { Api.createVideoTask(idP, promptP, part) }
            setStatus("AI 正在生成 15 秒视频，大约需要 2~4 分钟…")

            // 轮询：每 8 秒问一次，最长约 12 分钟
            var elapsed = 0
            // 90 rounds of 8 s give 720 s, about 12 minutes; elapsed counts seconds waited, e.g.
            // 24 after the third poll.
            repeat(90) {
                delay(8000)
                elapsed += 8
                val t = withContext(Dispatchers.IO) { Api.fetchVideoTask(task) }
                // Terminal states leave the coroutine through return@launch, which skips the
                // timeout message; any other status is treated as still running.
                when (t.status) {
                    "succeeded" -> { setVideoUrl(t.url); setBusy(false)
                        setStatus("生成好啦！保存到手机后，通话时会自动播放～"); return@launch }
                    "failed", "cancelled" -> { setBusy(false)
                        setStatus("生成失败了，换个提示词再试试吧"); return@launch }
                    else -> setStatus("AI 正在生成中…已等待 ${elapsed} 秒")
                }
            }
            // This is reached only when all 90 polls saw a non-terminal status.
            setBusy(false); setStatus("生成超时了，请稍后再试")
        } catch (e: Exception) {
            // An exception from upload, task creation or polling ends the job; its message is cut
            // to 60 characters, and a generic network text is used when the message is null.
            setBusy(false); setStatus("出错了：${e.message?.take(60) ?: "网络异常"}")
        }
    }
}

/** 下载视频到 ai_videos/<角色id>.mp4（后台线程写盘，不卡界面），完成后更新状态。 */
private fun download(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    status: MutableState<String>,
    context: Context,
    character: Character,
    videoUrl: String
) {
    // These are set on the calling thread before switching to IO, so the spinner shows
    // immediately.
    busy.value = true
    status.value = "正在保存到手机…"
    // The whole download runs on IO; the UI state is updated only through the actions passed back
    // to Main.
    scope.launch(Dispatchers.IO) {
        try {
            val dir = File(context.filesDir, "ai_videos")
            // The result of mkdirs is not checked, so an existing directory is fine.
            dir.mkdirs()
            val out = File(dir, "${character.id}.mp4")
            // use closes the response even when the status check below throws.
            Api.http.newCall(Request.Builder().url(videoUrl).build()).execute().use { resp ->
                // An error status or an empty body (an expired link) fails before the saved video is touched.
                if (!resp.isSuccessful || resp.body?.contentLength() == 0L) throw IOException("HTTP ${resp.code}")
                // The body stream is copied straight into the target file, and FileOutputStream
                // truncates any earlier video saved for this character id.
                resp.body?.byteStream()?.use { input ->
                    FileOutputStream(out).use { output -> input.copyTo(output) }
                }
            }
            // The success action runs on Main with the same state holders the screen reads.
            withContext(Dispatchers.Main, DownloadSavedAction(busy, saved, status))
        } catch (e: Exception) {
            // Any failure, including the HTTP check above, lands here; only busy and status are
            // handed to the failure action, so saved is not touched.
            withContext(Dispatchers.Main, DownloadFailedAction(busy, status))
        }
    }
}
