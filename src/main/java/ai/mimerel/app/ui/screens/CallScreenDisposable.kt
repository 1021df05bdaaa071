package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Character
import ai.mimerel.app.rtc.CallKeepAliveService
import ai.mimerel.app.rtc.CallPip
import ai.mimerel.app.rtc.CallSession
import ai.mimerel.app.rtc.DuplexTalk
import ai.mimerel.app.rtc.TalkClient
import ai.mimerel.app.rtc.TalkPlayer
import ai.mimerel.app.rtc.VoiceMsgs
import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AuthStore
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class CallScreenDisposable(
    private val session: CallSession,
    private val context: Context,
    private val player: TalkPlayer,
    private val muted: MutableState<Boolean>,
    private val duplex: DuplexTalk,
    private val talk: TalkClient,
    private val voiceBuf: ByteArrayOutputStream,
    private val character: Character,
) : DisposableEffectResult {
    override fun dispose() {
        // Two cases:
        //  • handoff → the screen was left for the PiP window; the call keeps
        //    running, only the mute state is synced back to the session.
        //  • otherwise → the call really ended: full teardown + duration report.
        if (CallPip.handoff) {
            // Reset the flag so the next dispose counts as a real call end.
            CallPip.handoff = false
            session.muted = muted.value
            return
        }
        CallPip.callActive = false
        CallKeepAliveService.stop(context)
        player.onRouteChange = null  // don't leave a stale route hook behind
        player.endCall(context)
        // Whole seconds, truncated: 2,999 ms since startedAt gives 2, and under 1,000 ms gives 0,
        // so no report is sent.
        val endedSecs = ((System.currentTimeMillis() - session.startedAt) / 1000).toInt()
        // Teardown runs on its own thread, so dispose does not wait for it.
        Thread {
            try {
                duplex.stop()   // stop the duplex first, then close
                talk.close()
                // Leftover recorded voice is saved for this character before the buffer is
                // cleared.
                if (voiceBuf.size() > 0) {
                    VoiceMsgs.write(context, character.id, voiceBuf.toByteArray())
                    voiceBuf.reset()
                }
                player.release()
            } catch (_: Exception) { }
            session.clear()
        }.start()
        // Report the seconds spent in the call to the gateway.
        if (endedSecs > 0) Thread {
            try {
                // Blocks only this background thread; with no signed-in user or no token, an empty
                // id_token is sent.
                val idToken = runBlocking {
                    AuthStore.user?.getIdToken(false)?.await()?.token ?: return@runBlocking ""
                }
                val req = Request.Builder()
                    .url(Api.gatewayUrl + "api/intimacy/call")
                    .post(JSONObject().put("character_id", character.id)
                        .put("seconds", endedSecs).put("id_token", idToken)
                        .toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // The response body is not read; closing it releases the connection.
                Api.http.newCall(req).execute().close()
            } catch (_: Exception) { /* best-effort */ }
        }.start()
    }
}
