package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Character
import ai.mimerel.app.data.Voice
import ai.mimerel.app.rtc.CallSession
import ai.mimerel.app.rtc.DuplexTalk
import ai.mimerel.app.rtc.TalkClient
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the call screen's state so it can serve as a (DuplexTalk.Event) -> Unit listener; every
 * event goes to handleDuplexEvent with this same state.
 */
internal class CallScreenDuplexEventHandler(
    private val session: CallSession,
    private val character: Character,
    private val lines: SnapshotStateList<CallLine>,
    private val pendingReplies: AtomicInteger,
    private val talk: TalkClient,
    private val voice: Voice,
    private val scope: CoroutineScope,
    private val context: Context,
    private val aiSpeaking: MutableState<Boolean>,
    private val userText: MutableState<String>,
    private val muted: MutableState<Boolean>,
    private val duplex: Ref.ObjectRef<DuplexTalk>,
    private val flag: MutableState<Boolean>,
) : (DuplexTalk.Event) -> Unit {
    override fun invoke(event: DuplexTalk.Event) {
        // Arguments keep the constructor's order, with the event last; duplex is the shared
        // holder, so its current element is what gets used.
        handleDuplexEvent(
            session, character, lines, pendingReplies, talk, voice, scope, context,
            aiSpeaking, userText, muted, duplex, flag, event,
        )
    }
}

internal fun handleDuplexEvent(session: CallSession, character: Character, lines: SnapshotStateList<CallLine>, pendingReplies: AtomicInteger,
                               talk: TalkClient, voice: Voice, scope: CoroutineScope, context: Context, aiSpeaking: MutableState<Boolean>,
                               userText: MutableState<String>, muted: MutableState<Boolean>, duplex: Ref.ObjectRef<DuplexTalk>,
                               flag: MutableState<Boolean>, event: DuplexTalk.Event): Unit = TODO("Voice call")
