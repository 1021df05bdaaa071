package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Character
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/**
 * 把已识别的语音文本交给 streamReply，发送给当前角色。
 */
internal fun streamVoiceReply(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    streaming: MutableState<Boolean>,
    messages: SnapshotStateList<UiMsg>,
    character: Character?,
    streamHttp: OkHttpClient,
    showTrialLimitDialog: MutableState<Boolean>,
    context: Context,
    text: String,
) {
    // A null character is passed on unchanged.
    streamReply(scope, sending, streaming, messages, character, streamHttp, showTrialLimitDialog, context, text)
}
