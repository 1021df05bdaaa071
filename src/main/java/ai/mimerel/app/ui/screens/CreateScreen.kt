/*
 * Runs a three-step wizard that creates a character: step 1 picks a photo, step 2 collects name,
 * gender and an optional persona, and step 3 picks a voice and shows a preview card. All form
 * state lives in CreateScreen and is passed down to stateless step composables together with
 * callbacks that write it back. On the final tap, uriToFile copies the photo into a cache file and
 * Api.createCharacter receives it inside the Activity's lifecycleScope. A one-second timer and the
 * API's progress callbacks feed ProgressCard until onDone receives the new character or an error
 * message is shown.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Character
import ai.mimerel.app.data.Voice
import ai.mimerel.app.ui.theme.PrimaryButton
import ai.mimerel.app.ui.theme.btnPinkA
import ai.mimerel.app.ui.theme.btnPinkB
import ai.mimerel.app.ui.theme.creamBg
import ai.mimerel.app.ui.theme.glass
import ai.mimerel.app.ui.theme.pinkDeep
import ai.mimerel.app.ui.theme.pinkSoft
import ai.mimerel.app.ui.theme.skyBlue
import ai.mimerel.app.ui.theme.skyDeep
import ai.mimerel.app.ui.theme.skySoft
import ai.mimerel.app.ui.theme.textSub
import ai.mimerel.app.ui.theme.textWarm

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.lifecycle.lifecycleScope

import coil.compose.AsyncImage

import java.io.File

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * voices feeds the step-3 chips and the preview label, onDone receives the created character, and
 * onBack is wired directly to the top-bar arrow.
 */
@Composable
fun CreateScreen(voices: List<Voice>, onDone: (Character) -> Unit, onBack: () -> Unit) {
    // The cast below throws ClassCastException unless the composition's context is a
    // ComponentActivity.
    val context = LocalContext.current
    // 创建跑在 Activity 的作用域里：离开本页（完成前可先逛其他页面）也不会中断
    val scope = (context as ComponentActivity).lifecycleScope

    // Step is kept within 1..3. It only changes by ±1 through validated buttons or back handling
    // gated on step > 1.
    var step by remember { mutableStateOf(1) }
    // Stays null until the picker returns an image; step 1 cannot advance and submission cannot
    // start while it is null.
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    var name by remember { mutableStateOf("") }
    // Holds either "female" or "male"; InfoStep and VoiceStep only compare against "male", so any
    // other value is treated as female.
    var gender by remember { mutableStateOf("female") }
    // This default must stay paired with the "female" default above. The gender switch below
    // resets voiceId to one of these two ids.
    var voiceId by remember { mutableStateOf("jialan") }
    // May stay blank and is passed to createCharacter unchanged.
    var persona by remember { mutableStateOf("") }
    // While true, this flag disables the primary button, hides the previous-step button and turns
    // off system back handling, so the step cannot change mid-creation.
    var submitting by remember { mutableStateOf(false) }
    // Set to "上传照片中…" when submission starts and then overwritten by each progress message from
    // createCharacter.
    var progress by remember { mutableStateOf("") }
    // Counts whole seconds since submission; ProgressCard splits it, so 75 shows as "1 分 15 秒".
    var elapsedSec by remember { mutableStateOf(0) }
    // An empty string hides the error text; every primary-button tap clears it before validating
    // again.
    var error by remember { mutableStateOf("") }

    // When the picker is cancelled, GetContent delivers null, so cancelling clears any photo
    // chosen earlier and step 1 blocks again.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> photoUri = uri }

    // 返回键：第 2/3 步回上一步
    BackHandler(enabled = step > 1 && !submitting) { step -= 1 }

    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(creamBg, skySoft.copy(0.35f), pinkSoft.copy(0.4f))))
    ) {
        Column(Modifier.fillMaxSize()) {
            // 顶栏
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The top-bar back button always calls onBack, even mid-step or while submitting.
                // Only the bottom button and system back move between steps.
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = textWarm) }
                Text("创建虚拟人", color = textWarm, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            }

            // 步骤指示条
            StepBar(step)

            // weight(1f) gives this column all the height left between the top bar and the bottom
            // bar, so only the step content scrolls and the buttons stay pinned.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp)
            ) {
                Spacer(Modifier.height(16.dp))

                // The step composables hold no state of their own, so values typed in one step
                // survive moving back and forth because they are remembered in CreateScreen.
                when (step) {
                    1 -> PhotoStep(photoUri) { picker.launch("image/*") }
                    2 -> InfoStep(
                        name = name, onName = { name = it },
                        gender = gender,
                        onGender = {
                            gender = it
                            // 切性别自动联动默认音色
                            voiceId = if (it == "male") "longanlang_v3" else "jialan"
                        },
                        persona = persona, onPersona = { persona = it },
                    )
                    // Gender is passed twice: once to filter the voice chips and once for the
                    // preview card label.
                    3 -> VoiceStep(voices, gender, voiceId, { voiceId = it }, photoUri, name, gender)
                }

                if (error.isNotEmpty()) {
                    Text(error, color = pinkDeep, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
                }
                // The progress card is shown only during a submission and disappears again when a
                // failure resets submitting.
                if (submitting) {
                    Spacer(Modifier.height(14.dp))
                    ProgressCard(progress, elapsedSec)
                }
                Spacer(Modifier.height(16.dp))
            }

            // 底部按钮栏
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp).padding(top = 8.dp, bottom = 16.dp)
                    .navigationBarsPadding(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Step 1 has nothing to go back to, and during submission the button is hidden so
                // the form cannot change under the running request.
                if (step > 1 && !submitting) {
                    Box(
                        Modifier.clip(RoundedCornerShape(24.dp)).border(1.5.dp, skyBlue, RoundedCornerShape(24.dp))
                            .clickable { step -= 1 }.padding(horizontal = 22.dp, vertical = 13.dp),
                    ) { Text("上一步", color = skyDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                    Spacer(Modifier.width(12.dp))
                }
                PrimaryButton(
                    text = when {
                        // While submitting, the button shows the latest progress text instead of a
                        // step label.
                        submitting -> progress.ifEmpty { "提交中…" }
                        // Steps 1 and 2 show "下一步"; only step 3 offers creation.
                        step < 3 -> "下一步"
                        else -> "创建角色"
                    },
                    onClick = {
                        error = ""
                        when (step) {
                            // Each tap either advances exactly one step or sets an error and stays
                            // put, which keeps step within 1..3.
                            1 -> if (photoUri == null) error = "请先选择一张照片" else step = 2
                            // isBlank rejects names that are only whitespace, such as "  ", not
                            // just empty ones.
                            2 -> if (name.isBlank()) error = "请输入名字" else step = 3
                            else -> {
                                // photoUri is a delegated state property and cannot be smart-cast.
                                // Step 1 already required it, but it is re-checked here, and
                                // submission does not start without it.
                                val uri = photoUri ?: return@PrimaryButton
                                // These are set synchronously in onClick, so the button disables
                                // (enabled = !submitting) before a second tap. The timer restarts
                                // from 0 on every submission.
                                submitting = true; progress = "上传照片中…"; elapsedSec = 0
                                // The timer below is a child of this coroutine, so it runs
                                // alongside the suspending creation call and is cancelled with it.
                                scope.launch {
                                    // 计时：每秒累加已等待时长
                                    val timer = launch {
                                        // The loop has no exit condition; it ends only when
                                        // cancellation interrupts delay.
                                        while (true) {
                                            // delay suspends cooperatively, so timer.cancel()
                                            // takes effect at the next wait and elapsedSec stops
                                            // where it was.
                                            delay(1000)
                                            elapsedSec += 1
                                        }
                                    }
                                    try {
                                        // File copying runs inside the try, so a missing or
                                        // unreadable content stream ends up in the catch like an
                                        // API error.
                                        val file = uriToFile(context, uri)
                                        // Each progress message from the API replaces both the
                                        // button label and the progress card text. The cache copy
                                        // is deleted once the creation ends either way.
                                        val character = try {
                                            // The lambda runs for each progress update; persona
                                            // may be blank here and is sent as is.
                                            Api.createCharacter(file, name, gender, voiceId, persona) { progress = it }
                                        } finally { file.delete() }
                                        // On success, submitting is left true, so the button stays
                                        // disabled and the progress card stays up until the caller
                                        // navigates away.
                                        onDone(character)
                                    } catch (e: Exception) {
                                        // An exception without a message yields an empty error,
                                        // which the error text above hides.
                                        error = e.message ?: ""
                                        // Clearing submitting re-enables the button and brings
                                        // back the previous-step button while step stays at 3 and
                                        // all fields are kept, so the user can correct the form
                                        // and retry.
                                        submitting = false
                                    } finally {
                                        // This runs on both success and failure, so the counter
                                        // never keeps ticking after creation has ended.
                                        timer.cancel()
                                    }
                                }
                            }
                        }
                    },
                    enabled = !submitting,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** 三段式步骤指示 */
@Composable
private fun StepBar(step: Int) {
    // The label index plus one matches the step number, so labels[0] belongs to step 1.
    val labels = listOf("照片", "资料", "声音")
    // Circles and connectors share the row: connectors take the weighted space and circles keep
    // their fixed size.
    Row(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        labels.forEachIndexed { i, label ->
            val n = i + 1
            // A connector is drawn before every circle but the first. It turns blue once the step
            // it leads to has been reached.
            if (n > 1) Box(Modifier.weight(1f).height(2.dp).background(if (step >= n) skyBlue else pinkSoft.copy(0.6f)))
            // The gap after the connector keeps the line from touching the next circle.
            if (n > 1) Spacer(Modifier.width(8.dp))
            // For example, with step = 2, circle 1 is done (blue with a check), circle 2 is active
            // (pink gradient), circle 3 is pending, and only the first connector is blue.
            val active = step == n; val done = step > n
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(28.dp).clip(CircleShape)
                        .background(
                            when {
                                active -> Brush.linearGradient(listOf(btnPinkA, btnPinkB))
                                done -> SolidColor(skyBlue)
                                else -> SolidColor(pinkSoft.copy(0.7f))
                            }
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Completed steps show a check instead of their number, while the active and
                    // pending steps show the number.
                    if (done) Icon(Icons.Default.Check, null, tint = Color.White, modifier = Modifier.size(16.dp))
                    else Text("$n", color = if (active) Color.White else textSub, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(6.dp))
                Text(label, color = if (active) pinkDeep else if (done) skyDeep else textSub, fontSize = 13.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal)
                // The trailing spacer appears only between items, so the last label sits flush at
                // the end.
                if (i < labels.size - 1) Spacer(Modifier.width(8.dp))
            }
        }
    }
}

/**
 * The whole photo box calls onPick, both when empty and when a photo is shown, so tapping again
 * replaces the photo.
 */
@Composable
private fun PhotoStep(photoUri: Uri?, onPick: () -> Unit) {
    Text("第一步 · 上传一张照片", color = textWarm, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    Box(
        Modifier.fillMaxWidth().height(320.dp).clip(RoundedCornerShape(32.dp))
            .background(skySoft.copy(0.45f)).border(1.5.dp, skyBlue.copy(0.45f), RoundedCornerShape(32.dp))
            .clickable(onClick = onPick),
        contentAlignment = Alignment.Center,
    ) {
        if (photoUri != null) {
            // Crop fills the fixed 320dp box and cuts off whatever does not fit the aspect ratio.
            AsyncImage(photoUri, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Box(
                Modifier.align(Alignment.TopEnd).padding(12.dp).clip(RoundedCornerShape(14.dp))
                    .background(Color.Black.copy(0.35f)).padding(horizontal = 12.dp, vertical = 6.dp),
            ) { Text("点击更换", color = Color.White, fontSize = 12.sp) }
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.AddPhotoAlternate, null, tint = skyDeep, modifier = Modifier.size(52.dp))
                Spacer(Modifier.height(10.dp))
                Text("选择一张正面人像照片", color = textWarm, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("这张照片会生成 TA 的形象", color = textSub, fontSize = 13.sp)
            }
        }
    }
    Spacer(Modifier.height(14.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Each tip gets weight(1f), so the three boxes share the row width equally.
        listOf("正面清晰", "光线充足", "单人出镜").forEach { tip ->
            Box(
                Modifier.weight(1f).glass(cornerDp = 16.dp, alpha = 0.55f).padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) { Text("✨ $tip", color = skyDeep, fontSize = 12.sp) }
        }
    }
}

/**
 * Stateless form: it shows the values it receives and reports each edit through the matching
 * callback, and CreateScreen owns the state.
 */
@Composable
private fun InfoStep(
    name: String, onName: (String) -> Unit,
    gender: String, onGender: (String) -> Unit,
    persona: String, onPersona: (String) -> Unit,
) {
    Text("第二步 · 介绍一下 TA", color = textWarm, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    Column(Modifier.glass(cornerDp = 28.dp, alpha = 0.55f).padding(20.dp)) {
        Text("名字", color = pinkDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The decorationBox draws the placeholder under the input only while name is empty, then
        // draws the real field with inner().
        BasicTextField(
            value = name, onValueChange = onName, singleLine = true,
            textStyle = TextStyle(color = textWarm, fontSize = 16.sp),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            decorationBox = { inner ->
                if (name.isEmpty()) Text("给 TA 起个名字", color = textSub, fontSize = 15.sp)
                inner()
            },
        )
        Spacer(Modifier.height(18.dp))
        Text("性别", color = pinkDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.padding(top = 8.dp)) {
            // The ids are the values stored in CreateScreen's gender; the labels are only for
            // display.
            listOf("female" to "女生", "male" to "男生").forEach { (id, label) ->
                val sel = gender == id
                Box(
                    Modifier.clip(RoundedCornerShape(18.dp))
                        .background(if (sel) Brush.linearGradient(listOf(btnPinkA, btnPinkB)) else SolidColor(skySoft.copy(0.6f)))
                        .clickable { onGender(id) }.padding(horizontal = 24.dp, vertical = 9.dp),
                ) { Text(label, color = if (sel) Color.White else textWarm, fontSize = 14.sp) }
                // A spacer follows every chip, including the last one.
                Spacer(Modifier.width(10.dp))
            }
        }
        Spacer(Modifier.height(18.dp))
        Text("人设（可留空，自动生成）", color = pinkDeep, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Multi-line input with a fixed 80dp height.
        BasicTextField(
            value = persona, onValueChange = onPersona, singleLine = false,
            textStyle = TextStyle(color = textWarm, fontSize = 14.sp),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(80.dp),
            decorationBox = { inner ->
                if (persona.isEmpty()) Text("例如：温柔体贴，喜欢撒娇…", color = textSub, fontSize = 14.sp)
                inner()
            },
        )
    }
}

/**
 * gender filters the chips inside VoiceStepContent and previewGender labels the preview card;
 * CreateScreen passes the same value for both.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VoiceStep(
    voices: List<Voice>, gender: String, voiceId: String, onVoice: (String) -> Unit,
    photoUri: Uri?, name: String, previewGender: String,
) {
    val context = LocalContext.current
    // 预览播放
    val previewPlayer = remember { MediaPlayer() }
    // Shared with VoiceStepContent so that the chip list can record and read which sample is
    // playing.
    val playingVoice = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the effect is set up once when step 3 enters composition and disposed once
    // when it leaves, for example when going back to step 2.
    DisposableEffect(Unit) { CreateScreenVoiceStepDisposable(previewPlayer) }

    Text("第三步 · 为 TA 选个声音", color = textWarm, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    Text("点一下即可试听", color = textSub, fontSize = 12.sp)
    Spacer(Modifier.height(12.dp))

    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        VoiceStepContent(voices, gender, voiceId, onVoice, previewPlayer, context, playingVoice)
    }

    Spacer(Modifier.height(20.dp))
    // 预览卡
    Row(
        Modifier.fillMaxWidth().glass(cornerDp = 24.dp, alpha = 0.6f).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a photo only the image is skipped; the spacer after it is still drawn.
        if (photoUri != null) AsyncImage(photoUri, null,
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(14.dp))
        Column {
            // A blank name shows a placeholder, although step 2 does not let a blank name through
            // to this step.
            Text(name.ifBlank { "未命名" }, color = textWarm, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(4.dp))
            // Any value other than "male" is labelled 女生.
            val g = if (previewGender == "male") "男生" else "女生"
            // If voiceId is not among the loaded voices, for example an empty list, a generic
            // label is shown instead.
            val vName = voices.firstOrNull { it.id == voiceId }?.name ?: "默认音色"
            Text("$g · $vName", color = skyDeep, fontSize = 13.sp)
        }
        // The weighted spacer pushes the hint to the far end of the card.
        Spacer(Modifier.weight(1f))
        Text("创建后立即完成", color = textSub, fontSize = 11.sp)
    }
}

@Composable
private fun ProgressCard(progress: String, elapsedSec: Int) {
    Column(Modifier.fillMaxWidth().glass(cornerDp = 24.dp, alpha = 0.6f).padding(horizontal = 18.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = skyBlue, strokeWidth = 2.5.dp)
            Spacer(Modifier.width(12.dp))
            // Before the first progress message arrives, a generic preparing label is shown.
            Text(progress.ifEmpty { "准备中…" }, color = skyDeep, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))
        // Integer division and remainder split the seconds, so 125 shows as "2 分 5 秒".
        Text(
            "已等待 ${elapsedSec / 60} 分 ${elapsedSec % 60} 秒 · 完成前可先逛其他页面",
            color = textSub, fontSize = 12.sp, lineHeight = 18.sp,
        )
    }
}

/**
 * Copies the bytes behind a content URI into the app cache so they can be uploaded as a File; the
 * caller owns the returned file and CreateScreen deletes it after the creation call.
 */
internal fun uriToFile(context: Context, uri: Uri): File {
    // A millisecond timestamp gives each submission its own cache file. The .png extension is
    // fixed whatever image type was picked.
    val out = File(context.cacheDir, "upload_${System.currentTimeMillis()}.png")
    // openInputStream can return null, and the !! then throws, which CreateScreen's catch turns
    // into the error state.
    context.contentResolver.openInputStream(uri)!!.use { input ->
        out.outputStream().use { input.copyTo(it) }
    }
    // The file is returned only after both streams have been closed by use.
    return out
}
