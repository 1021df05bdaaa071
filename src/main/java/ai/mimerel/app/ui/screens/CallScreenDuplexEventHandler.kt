/*
 * Turns duplex voice events into call-screen state, and the class is only a function-typed
 * callback that forwards its captured state to handleDuplexEvent. Speech start and end toggle
 * userSpeaking, and start also clears the partial text. A Reply stores the turn in chat history
 * and the on-screen list, counts it in pendingReplies, sends it through talk.chat and arms a
 * one-minute expiry.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Character
import ai.mimerel.app.data.Voice
import ai.mimerel.app.rtc.CallSession
import ai.mimerel.app.rtc.DuplexTalk
import ai.mimerel.app.rtc.TalkClient
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    private val userSpeaking: MutableState<Boolean>,
    private val duplex: DuplexTalk,
    private val thinking: MutableState<Boolean>,
) : (DuplexTalk.Event) -> Unit {
    override fun invoke(event: DuplexTalk.Event) {
        // Arguments keep the constructor's order, with the event last.
        handleDuplexEvent(
            session, character, lines, pendingReplies, talk, voice, scope, context,
            aiSpeaking, userText, userSpeaking, duplex, thinking, event,
        )
    }
}

internal fun handleDuplexEvent(session: CallSession, character: Character, lines: SnapshotStateList<CallLine>, pendingReplies: AtomicInteger,
                               talk: TalkClient, voice: Voice, scope: CoroutineScope, context: Context, aiSpeaking: MutableState<Boolean>,
                               userText: MutableState<String>, userSpeaking: MutableState<Boolean>, duplex: DuplexTalk,
                               thinking: MutableState<Boolean>, event: DuplexTalk.Event) {
    // Any other event type is ignored, since this when has no else branch.
    when (event) {
        is DuplexTalk.Event.SpeechStart -> { userSpeaking.value = true; userText.value = "" }
        is DuplexTalk.Event.SpeechEnd -> userSpeaking.value = false
        is DuplexTalk.Event.Reply -> {
            thinking.value = true; userText.value = ""
            // 新一轮回复：复位当轮字幕归属
            session.turnMsgIdx = -1
            // Only the stored and displayed copy goes through cleanActs, while talk.chat below
            // gets the raw event.text.
            val cleanCh = ChatStore.cleanActs(event.text)
            ChatStore.append(character.id, UiMsg(true, cleanCh))
            // Caps the list at 60 entries: adding a 61st line drops index 0, so the size returns
            // to 60.
            lines.add(CallLine(true, cleanCh)); if (lines.size > 60) lines.removeAt(0)
            // endAiSpeakingAfterDelay clears the speaking state only while this counter is 0 or
            // less.
            pendingReplies.incrementAndGet()
            talk.chat(character.id, event.text, voice.id)
            // 一分钟仍无回复则清掉在飞计数，退出说话态
            scope.launch { expirePendingReplies(pendingReplies, duplex, aiSpeaking) }
            Api.tickMsgCount(context)
        }
    }
}
