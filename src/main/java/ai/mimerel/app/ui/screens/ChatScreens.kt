package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Character
import ai.mimerel.app.rtc.VoiceRecorder
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import java.io.ByteArrayOutputStream

@Composable
fun ChatListScreen(characters: List<Character>, onOpen: (Character) -> Unit, onFarmNews: () -> Unit): Unit =
    TODO("Messages tab: chat list and chat")

@Composable
fun ChatDetailScreen(character: Character, onBack: () -> Unit, onOpenCharacter: () -> Unit, onLogin: () -> Unit): Unit =
    TODO("Messages tab: chat list and chat")

internal fun streamReply(scope: CoroutineScope, sending: MutableState<Boolean>, streaming: MutableState<Boolean>,
                         messages: SnapshotStateList<UiMsg>, character: Character?, streamHttp: OkHttpClient,
                         showTrialLimitDialog: MutableState<Boolean>, context: Context, text: String): Unit =
    TODO("Messages tab: chat list and chat")

internal fun startVoiceRec(scope: CoroutineScope, recording: MutableState<Boolean>, recBuf: MutableState<ByteArrayOutputStream>,
                           recSecs: MutableState<Int>, recCancel: MutableState<Boolean>, micRecorder: MutableState<VoiceRecorder?>,
                           context: Context, character: Character?, sending: MutableState<Boolean>, streaming: MutableState<Boolean>,
                           messages: SnapshotStateList<UiMsg>, streamHttp: OkHttpClient, showTrialLimitDialog: MutableState<Boolean>): Unit =
    TODO("Messages tab: chat list and chat")

internal fun finishVoiceRec(context: Context, recording: MutableState<Boolean>, micRecorder: MutableState<VoiceRecorder?>,
                            recBuf: MutableState<ByteArrayOutputStream>, character: Character?, scope: CoroutineScope,
                            sending: MutableState<Boolean>, streaming: MutableState<Boolean>, messages: SnapshotStateList<UiMsg>,
                            streamHttp: OkHttpClient, showTrialLimitDialog: MutableState<Boolean>, cancelled: Boolean): Unit =
    TODO("Messages tab: chat list and chat")
