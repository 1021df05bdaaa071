/*
 * Streams 16 kHz PCM audio to a speech recognition server over an OkHttp WebSocket and returns the
 * final transcript. start() opens the socket and sends a config frame when it opens, and send()
 * forwards raw audio frames. finish() marks the end of speech and waits for finalResult. The
 * listener completes that result from a final message, or from a failure or close, where it falls
 * back to the last partial text.
 */
package ai.mimerel.app.rtc

import ai.mimerel.app.data.Api
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/** 流式 ASR 会话：通过 WebSocket 发送 PCM，停录后等待终识别结果 */
class AsrStream(private val client: OkHttpClient, private val onPartial: ((String) -> Unit)? = null) {
    private var ws: WebSocket? = null
    private val transcript = StringBuilder()
    private var lastPartial = ""
    /**
     * Completed at most once per instance. Later complete() calls from onFailure or onClosed
     * return false and do nothing, so the first outcome wins.
     */
    private val finalResult = CompletableDeferred<String>()

    fun start() {
        transcript.clear(); lastPartial = ""
        ws = client.newWebSocket(Request.Builder().url(Api.asrUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject().apply {
                    // Mode 2pass gives streaming partial results, then a final one tagged
                    // 2pass-offline, which onMessage checks for.
                    put("mode", "2pass"); put("chunk_size", "5,10,5")
                    put("wav_name", "duplex"); put("wav_format", "pcm")
                    put("sample_rate", 16000); put("is_speaking", true); put("itn", false)
                }.toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val j = JSONObject(text)
                    val isFinal = j.optString("mode", "") == "2pass-offline"
                    val t = j.optString("text", "")
                    // A final result replaces any earlier transcript and completes finalResult.
                    // Empty finals and the placeholder tokens are ignored, which leaves the wait
                    // to a later final, the socket close or the timeout.
                    if (isFinal) { if (t.isNotEmpty() && t != "<sil>" && t != "<blank>" && t != "<unk>") { transcript.setLength(0); transcript.append(t); finalResult.complete(transcript.toString().trim()) } }
                    else if (t.isNotEmpty()) { lastPartial = t; onPartial?.invoke(t) }
                } catch (_: Exception) {}
            }
            // On error, resolve with the final transcript if there is one, else the trimmed last
            // partial. For example, an empty transcript and a partial of "hello " give "hello".
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { finalResult.complete(transcript.toString().trim().ifEmpty { lastPartial.trim() }) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { finalResult.complete(transcript.toString().trim().ifEmpty { lastPartial.trim() }) }
        })
    }
    fun send(pcm: ByteArray) { ws?.send(pcm.toByteString()) }
    /** 停止录音并等终识别（超时回退） */
    suspend fun finish(timeoutMs: Long = 6000): String = withContext(Dispatchers.IO) {
        val res = try {
            ws?.send(JSONObject().apply { put("is_speaking", false) }.toString())
            // The await gives up after timeoutMs, 6000 ms by default, and the catch below handles
            // it.
            withTimeout(timeoutMs) { finalResult.await() }
        } catch (_: Exception) { transcript.toString().trim().ifEmpty { lastPartial.trim() } }
        try { ws?.close(1000, "done") } catch (_: Exception) {}
        res
    }
}
