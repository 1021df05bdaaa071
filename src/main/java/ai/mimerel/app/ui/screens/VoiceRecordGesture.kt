/*
 * Handles one press-hold-release cycle on the record control. On press, it starts recording at
 * once if RECORD_AUDIO is granted. Otherwise it sets pendingRecStart and requests the permission.
 * It then reads pointer events until a release, updating recCancel from the vertical drag while
 * recording. Finally it passes the cancel decision to finishVoiceRec.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Character
import ai.mimerel.app.rtc.VoiceRecorder
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/**
 * 长按录音手势挂起函数：处理麦克风按下/上滑取消/松开三段状态切换。
 *
 * 由 ChatDetailScreen 中的 pointerInput 调用。
 */
internal suspend fun AwaitPointerEventScope.voiceRecordGesture(
    context: Context,
    micPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cancelDy: Float,
    scope: CoroutineScope,
    recording: MutableState<Boolean>,
    recBuf: MutableState<ByteArrayOutputStream>,
    recSecs: MutableState<Int>,
    recCancel: MutableState<Boolean>,
    micRecorder: MutableState<VoiceRecorder?>,
    character: Character?,
    sending: MutableState<Boolean>,
    streaming: MutableState<Boolean>,
    messages: SnapshotStateList<UiMsg>,
    streamHttp: OkHttpClient,
    showTrialLimitDialog: MutableState<Boolean>,
    pendingRecStart: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val startY = down.position.y

    // 权限已授予直接开录；未授予则标记待开始并请求录音权限
    val granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (granted) {
        startVoiceRec(scope, recording, recBuf, recSecs, recCancel, micRecorder, context, character, sending, streaming, messages, streamHttp, showTrialLimitDialog)
    } else {
        // This path does not start recording; it only sets the pending flag and launches the
        // permission request.
        pendingRecStart.value = true
        micPermLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
    }

    // 等待抬起，同时跟踪是否上滑取消
    var released = false
    while (!released) {
        val event = awaitPointerEvent()
        // recCancel is recomputed on every change, so dragging back past the threshold clears a
        // cancel. For example, with startY 500 and cancelDy -100, a change at y 380 gives an
        // offset of -120, which is below -100, so cancel is set.
        event.changes.forEach { change ->
            if (recording.value) recCancel.value = (change.position.y - startY) < cancelDy
            if (event.type == PointerEventType.Release) released = true
        }
    }
    // This runs after every release, even when recording never started, and passes the last
    // computed cancel state.
    finishVoiceRec(context, recording, micRecorder, recBuf, character, scope, sending, streaming, messages, streamHttp, showTrialLimitDialog, recCancel.value)
}
