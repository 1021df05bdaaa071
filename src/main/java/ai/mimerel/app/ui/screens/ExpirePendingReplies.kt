package ai.mimerel.app.ui.screens

import ai.mimerel.app.rtc.DuplexTalk
import androidx.compose.runtime.MutableState
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay

// After a minute, drop any replies still pending and clear the speaking state.
suspend fun expirePendingReplies(
    pendingReplies: AtomicInteger,
    duplex: DuplexTalk,
    aiSpeaking: MutableState<Boolean>,
) {
    delay(60_000)
    // Acts only if replies are still outstanding after 60 s.
    if (pendingReplies.get() > 0) {
        pendingReplies.set(0)
        aiSpeaking.value = false
        duplex.setAiSpeaking(false)
    }
}
