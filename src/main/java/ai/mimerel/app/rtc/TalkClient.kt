/*
 * Streams a chat session over one WebSocket: chat() and interrupt() send JSON text frames, binary
 * frames come back as PCM for onAudio, and JSON text frames are routed by their type field to
 * onSubtitle, onDone or onError. connect() must be called first; it opens a socket whose listener
 * reports failures and closes, and scheduleRetry() then reopens it from a background thread until
 * close() sets closedByUser. The ws field and retry decisions are guarded by this object's lock,
 * while the pending queue has its own lock, taken inside this lock whenever both are held.
 */
package ai.mimerel.app.rtc

import ai.mimerel.app.data.Api
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * WebSocket 语音流客户端：
 *  上行文本 {type:"chat", text, character_id, device_id, voice_id?}；
 *  下行二进制=PCM 音频，文本={type:"subtitle"|"done"|"error"}，
 *  控制包 {type:"interrupt"} 可随时发送。
 *
 * 可靠性：
 *  - connect() 后断线会每 1.5 秒自动重连，最多 60 次；close() 后不再重连。
 *  - chat() 在连接未就绪时进缓冲队列（最多 16 条），onOpen 后按序冲出。
 */
class TalkClient(private val client: OkHttpClient) {

    /**
     * The current socket; listener callbacks compare against it so that events from a replaced or
     * closed socket are ignored.
     */
    private var ws: WebSocket? = null
    @Volatile private var closedByUser = false
    /**
     * Reset only by connect(), not by a successful open, so the cap of 60 counts every reconnect
     * since the last connect().
     */
    private var retryCount = 0

    /**
     * Serialized chat payloads waiting for a usable socket, oldest first, shared between chat(),
     * onOpen and close().
     */
    private val pending = ArrayDeque<String>()

    var onAudio: ((ByteArray) -> Unit)? = null
    var onSubtitle: ((String) -> Unit)? = null
    var onDone: (() -> Unit)? = null
    var onError: ((String, String) -> Unit)? = null
    var onConnected: (() -> Unit)? = null
    var onDisconnected: ((String) -> Unit)? = null

    fun connect() {
        synchronized(this) {
            closedByUser = false
            retryCount = 0
            doConnect()
        }
    }

    private fun doConnect() {
        // Closing the old socket first also nulls ws, so a late onClosed from it fails isCurrent
        // and cannot start a second retry chain.
        closeSocket()
        val req = Request.Builder().url(Api.talkUrl).build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // onConnected runs before the backlog is flushed; each message is removed under
                // the queue lock but sent outside it, so the lock is held only per removal.
                onConnected?.invoke()
                while (true) {
                    val msg = synchronized(pending) { pending.removeFirstOrNull() } ?: break
                    webSocket.send(msg)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                onAudio?.invoke(bytes.toByteArray())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    // Malformed JSON and unknown type values are silently dropped; onError
                    // receives the detail field plus the raw frame.
                    val o = JSONObject(text)
                    when (o.optString("type")) {
                        "subtitle" -> onSubtitle?.invoke(o.optString("text", ""))
                        "done" -> onDone?.invoke()
                        "error" -> onError?.invoke(o.optString("detail", ""), text)
                    }
                } catch (_: Exception) {}
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Also fires when the handshake itself fails, so first-connect failures are
                // retried too. A socket already replaced or closed here is no longer reported.
                if (!closedByUser && isCurrent(webSocket)) { onDisconnected?.invoke(t.message ?: "网络异常"); scheduleRetry(webSocket) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!closedByUser && isCurrent(webSocket)) { onDisconnected?.invoke("连接断开"); scheduleRetry(webSocket) }
            }
        })
    }

    private fun isCurrent(socket: WebSocket) = synchronized(this) { socket === ws }

    private fun scheduleRetry(lost: WebSocket) {
        // Called from the listener thread; once 60 attempts have been scheduled, nothing
        // reconnects until connect() is called again.
        if (retryCount >= 60) return
        retryCount++
        Thread {
            // An interrupted sleep still falls through to the reconnect check.
            try { Thread.sleep(1500) } catch (_: InterruptedException) {}
            // Re-checked after the sleep under close()'s lock, so a close() or a newer connect()
            // during the wait cancels the reconnect.
            synchronized(this) { if (!closedByUser && ws === lost) doConnect() }
        }.start()
    }

    /** 发送用户文本（含可选的音色 override），连接未就绪自动缓冲 */
    fun chat(characterId: String, text: String, voiceId: String? = null) {
        val payload = JSONObject().apply {
            put("type", "chat"); put("character_id", characterId); put("text", text)
            put("device_id", Api.deviceId)
            if (!voiceId.isNullOrEmpty()) put("voice_id", voiceId)
        }.toString()
        // The payload is queued when no socket exists or send() returns false; adding a 17th entry
        // drops the oldest one.
        val s = ws
        if (s == null || !s.send(payload)) synchronized(pending) { pending.addLast(payload); while (pending.size > 16) pending.removeFirst() }
    }

    /** 发送打断控制包 */
    fun interrupt() { ws?.send(JSONObject().apply { put("type", "interrupt") }.toString()) }

    /**
     * Sets closedByUser under the same lock the retry thread checks, drops unsent chats and closes
     * with code 1000; a later connect() starts over with a fresh retry count.
     */
    fun close() { synchronized(this) { closedByUser = true; synchronized(pending) { pending.clear() }; closeSocket() } }
    private fun closeSocket() { try { ws?.close(1000, "bye") } catch (_: Exception) {}; ws = null }
}
