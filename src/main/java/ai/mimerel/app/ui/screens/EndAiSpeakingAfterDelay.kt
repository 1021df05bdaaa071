/*
 * Clears the AI speaking state, both the UI flag and the duplex, 1.5 seconds later unless replies
 * are still pending.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.rtc.DuplexTalk
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

suspend fun endAiSpeakingAfterDelay(
    pendingReplies: AtomicInteger,
    duplex: DuplexTalk,
    aiSpeaking: MutableState<Boolean>,
) {
    delay(1500)
    if (pendingReplies.get() <= 0) {
        aiSpeaking.value = false
        duplex.setAiSpeaking(false)
    }
}
