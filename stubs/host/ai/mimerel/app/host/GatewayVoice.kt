// Stand-in for the gateway's voice side, which no served package can do here: the voice catalogue with
// samples (a short tone computed per voice, served as WAV), the talk WebSocket (ws/talk: per chat message,
// subtitle sentences made from the character and the user's words, each followed by 24 kHz 16-bit mono PCM
// whose length follows the sentence, then done; trial devices past users.trialLimit get trial_limit) and the
// streaming ASR WebSocket (ws/asr, the 2pass protocol: no real recognition, the transcript is computed from
// the voiced stretches of the 16 kHz PCM received).
package ai.mimerel.app.host

import ai.mimerel.app.data.Voice
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

val seedVoices = listOf(
    Voice("female_1", "甜美女声", "female", "/files/voices/female_1.wav"),
    Voice("jialan", "佳岚", "female", "/files/voices/jialan.wav"),
    Voice("longanlang_v3", "安朗", "male", "/files/voices/longanlang_v3.wav"),
)

/** Base pitch of a voice: women higher, men lower, a little apart per voice id. */
fun pitchOf(voiceId: String, gender: String): Double =
    (if ((seedVoices.firstOrNull { it.id == voiceId }?.gender ?: gender) == "female") 260.0 else 130.0) + voiceId.hashCode().mod(40)

/** 16-bit little-endian mono PCM at [rate]: one soft tone per character of [text], 0.18 s each. */
fun speech(text: String, pitch: Double, rate: Int = 24000): ByteArray {
    val per = (rate * 0.18).toInt()
    val buf = ByteBuffer.allocate(text.length * per * 2).order(ByteOrder.LITTLE_ENDIAN)
    text.forEach { ch ->
        val f = pitch * (1 + ch.code % 7 / 12.0)
        for (i in 0 until per) {
            val env = sin(PI * i / per)
            buf.putShort((sin(2 * PI * f * i / rate) * env * 6000).toInt().toShort())
        }
    }
    return buf.array()
}

/** A WAV file around 16-bit mono PCM. */
fun wav(pcm: ByteArray, rate: Int = 24000): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
    put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVEfmt ".toByteArray()); putInt(16)
    putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
    put("data".toByteArray()); putInt(pcm.size); put(pcm)
}.array()

fun GatewayStandIn.voiceRoutes() {
    seedVoices.forEach { v -> files[v.sample_url] = "audio/wav" to wav(speech(v.name, pitchOf(v.id, v.gender))) }
    route("GET", "api/voices") { ok(seedVoices) }
    route("GET", "ws/talk") { MockResponse().withWebSocketUpgrade(TalkSocket(this)) }
    route("GET", "ws/asr") { MockResponse().withWebSocketUpgrade(AsrSocket()) }
}

private fun frame(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { it.first to JsonPrimitive(it.second) }).toString()

/** One talk connection: answers each {"type":"chat"} in turn. */
class TalkSocket(private val gateway: GatewayStandIn) : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
        val o = try { gateway.json.parseToJsonElement(text).jsonObject } catch (_: Exception) { return }
        if (o["type"]?.jsonPrimitive?.content != "chat") return
        fun arg(name: String) = o[name]?.jsonPrimitive?.content.orEmpty()
        val c = gateway.characters[arg("character_id")]
            ?: return error(webSocket, "角色不存在")
        val words = arg("text").trim()
        if (words.isEmpty() || arg("device_id").isEmpty()) return error(webSocket, "缺少内容")
        val device = gateway.users.device(arg("device_id"))
        if (device.boundUid == null) synchronized(device) {
            if (device.msgCount >= gateway.users.trialLimit) return error(webSocket, "trial_limit")
            device.msgCount++
        }
        val pitch = pitchOf(arg("voice_id").ifEmpty { c.voice_id }, c.gender)
        reply(c.name, c.persona, words).forEach { sentence ->
            webSocket.send(frame("type" to "subtitle", "text" to sentence))
            val pcm = speech(sentence, pitch)
            // 100 ms a frame, as a speech stream comes
            for (at in pcm.indices step 4800) webSocket.send(pcm.toByteString(at, minOf(4800, pcm.size - at)))
        }
        webSocket.send(frame("type" to "done"))
    }

    private fun error(webSocket: WebSocket, detail: String) { webSocket.send(frame("type" to "error", "detail" to detail)) }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

    /** The character's answer: the user's words taken up, then a line from its persona. */
    private fun reply(name: String, persona: String, words: String): List<String> {
        val said = words.trimEnd('。', '！', '？', '!', '?', '.', '~')
        val trait = persona.split('，', ',', '。').firstOrNull { it.isNotBlank() }
        return listOf(if (words.endsWith('？') || words.endsWith('?')) "你问「$said」呀，让我想想。" else "你说「$said」，我听见啦。",
            if (trait != null) "我是$name，$trait，想多听你说说。" else "我是$name，想多听你说说。")
    }
}

/** One ASR utterance (FunASR 2pass): PCM in, cumulative 2pass-online partials, the 2pass-offline final on is_speaking false. */
class AsrSocket : WebSocketListener() {
    private val audio = ByteArrayOutputStream()
    private var lastPartial = ""

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        audio.write(bytes.toByteArray())
        val t = transcript(audio.toByteArray())
        if (t.isNotEmpty() && t != lastPartial) { lastPartial = t; webSocket.send(frame("mode" to "2pass-online", "text" to t)) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        if (Regex("\"is_speaking\"\\s*:\\s*false").containsMatchIn(text))
            webSocket.send(frame("mode" to "2pass-offline", "text" to transcript(audio.toByteArray()), "wav_name" to "duplex"))
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

    /** One word per voiced half second (RMS over 100), picked by that stretch's loudness and zero crossings. */
    private fun transcript(pcm: ByteArray): String {
        val s = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val out = StringBuilder()
        for (start in 0 until s.limit() - 7999 step 8000) {
            var sum = 0.0; var crossings = 0
            for (i in start until start + 8000) {
                sum += s[i].toDouble() * s[i]
                if (i > start && (s[i] < 0) != (s[i - 1] < 0)) crossings++
            }
            val rms = sqrt(sum / 8000)
            if (rms > 100) out.append(WORDS[((rms / 50).toInt() + crossings / 10) % WORDS.size])
        }
        return out.toString()
    }

    private companion object {
        val WORDS = listOf("你好", "今天", "我们", "喜欢", "一起", "聊天", "晚上", "音乐", "开心", "想你", "天气", "散步", "周末", "电影", "真的", "好呀")
    }
}
