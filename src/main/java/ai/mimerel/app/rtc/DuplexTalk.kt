/*
 * Runs an always-on microphone and splits its audio into utterances with an energy gate. Each PCM
 * chunk from VoiceRecorder goes through feed, which measures RMS, adapts a noise floor while no
 * one is speaking, and drives a three-phase machine: IDLE, then SPEAKING, then FINISHING. Entering
 * SPEAKING opens an AsrStream and forwards chunks to it. A run of quiet chunks or a length cap
 * detaches the stream and finishes it in a coroutine in scope, reporting the final text as a
 * Reply. setAiSpeaking raises the start thresholds while the AI talks and for 1.2 s afterwards.
 */
package ai.mimerel.app.rtc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * 对讲模式的持续双工麦克风引擎。
 *
 * 麦克风常开；由本地 RMS 判定**静音端点**来切句，每句话开一路流式 ASR。
 * 空闲段不推流：真正出了话才开流。底噪自适应，阈值跟随底噪；
 * AI 说话及其回声尾窗内用更高的起说门限。
 */
class DuplexTalk(private val scope: CoroutineScope, private val http: OkHttpClient) {
    /**
     * SpeechStart and SpeechEnd are invoked synchronously from feed, while Reply is invoked from a
     * coroutine launched in scope.
     */
    sealed class Event {
        /** 一句 final 识别结果 */
        data class Reply(val text: String) : Event()
        data object SpeechStart : Event()
        /** VAD 判出句尾 */
        data object SpeechEnd : Event()
    }

    var onEvent: ((Event) -> Unit)? = null
    /** 流式中间稿（final 前的部分文本） */
    var onPartial: ((String) -> Unit)? = null
    /** 约每 100ms 一次的麦克 RMS */
    var onRms: ((Double) -> Unit)? = null
    /** 0…1 声压热度（相对噪声底，夸张缩放使一般说话声就看得见） */
    var onLevel: ((Float) -> Unit)? = null

    @Volatile
    private var aiSpeaking: Boolean = false

    /**
     * Only the falling edge stamps aiDoneAt, which opens the 1.2 s echo tail checked in IDLE and
     * FINISHING.
     */
    fun setAiSpeaking(speaking: Boolean) {
        aiSpeaking = speaking
        if (!speaking) aiDoneAt = System.currentTimeMillis()
    }

    internal enum class Phase { IDLE, SPEAKING, FINISHING }
    @Volatile
    internal var phase = Phase.IDLE
    /**
     * The stream is set only while SPEAKING; it is detached before finishing so that a resumed
     * utterance opens a fresh one.
     */
    private var stream: AsrStream? = null
    private var finishGen = 0
    private var lastRmsAt = 0L
    @Volatile
    private var aiDoneAt = 0L
    private val recorder = VoiceRecorder()
    @Volatile
    private var micActive = false
    private val micLock = Any()

    // ---- 动态 RMS 门 ----
    private var noiseFloor = 30.0
    private var loudFrames = 0
    private var quietFrames = 0
    private var speechFrames = 0

    /** 新开始录音 */
    fun start(onFail: ((String) -> Unit)? = null) {
        // stop runs under the same reentrant monitor, so any old stream, the counters and the
        // noise floor are cleared before the recorder starts again.
        synchronized(micLock) {
            stop()
            phase = Phase.IDLE
            micActive = true
            recorder.start(onFail) { feed(it) }
        }
    }

    /**
     * 原地重开麦克风而不拆掉 ASR 流/状态机。
     * 已 stop() 时忽略。
     */
    fun restartMic(onFail: ((String) -> Unit)? = null) {
        synchronized(micLock) {
            if (!micActive) return
            recorder.stop()
            recorder.start(onFail) { feed(it) }
        }
    }

    /** 停止：关麦 + 结束在途 ASR 流（异步收尾） */
    fun stop() {
        var stale: AsrStream? = null
        synchronized(micLock) {
            micActive = false
            recorder.stop()
            stale = stream
            stream = null
            phase = Phase.IDLE
            loudFrames = 0; quietFrames = 0; speechFrames = 0
            // Moved on, not reset, so a finish still pending from before the stop never matches a
            // later one.
            finishGen++
            noiseFloor = 30.0
        }
        val s = stale
        // The stale stream is finished outside the lock with an argument of 800, and any exception
        // from it is swallowed.
        if (s != null) scope.launch {
            try {
                s.finish(800)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Reads little-endian 16-bit signed samples: the low byte is masked to unsigned and the high
     * byte keeps its sign, so the bytes 0x10, 0xFF give -240. A trailing odd byte is ignored.
     */
    private fun rms(pcm: ByteArray): Double {
        if (pcm.size < 2) return 0.0
        var sum = 0.0
        var i = 0
        while (i + 1 < pcm.size) {
            val s = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toDouble()
            sum += s * s
            i += 2
        }
        return kotlin.math.sqrt(sum / (pcm.size / 2))
    }

    private fun feed(pcm: ByteArray) {
        val level = rms(pcm)
        val now = System.currentTimeMillis()
        // The two callbacks fire at most once per 100 ms, however small the chunks are.
        if (now - lastRmsAt > 100) {
            lastRmsAt = now
            onRms?.invoke(level)
            // With a floor of 30 the divisor is 260, so an RMS of 160 maps to 0.5 and anything at
            // or below the floor maps to 0.
            onLevel?.invoke(((level - noiseFloor) / (noiseFloor * 6 + 80)).toFloat().coerceIn(0f, 1f))
        }

        // ---- 自适应动态阈值（跟随底噪，不靠绝对 RMS）----
        // 底噪只在空闲/收尾尾段更新：起说判定那一帧（IDLE 且高于阈值）底噪仍是
        // 安静时水位，否则一声大动静会把底噪抬起、反把自己吃进去——宁漏勿抖。
        if (phase != Phase.SPEAKING) {
            // Examples with a floor of 30: a level of 10 drops it quickly to 24, a level of 60
            // nudges it to 30.9, and a level of 120 or more leaves it at 30.
            noiseFloor = if (level < noiseFloor) noiseFloor * 0.7 + level * 0.3
            else if (level < noiseFloor * 4) noiseFloor * 0.97 + level * 0.03
            else noiseFloor  // 抬升期间底噪不动（防把说话声估进底噪）
            if (noiseFloor < 10.0) noiseFloor = 10.0  // 底噪下限，防地板被压过低
        }
        // With noiseFloor 30, these give start 85, interrupt 150 (its lower bound) and end 60.
        val startThresh = (noiseFloor * 2 + 25).coerceIn(60.0, 600.0)    // 起说：温和地板
        val interruptBase = (noiseFloor * 3 + 60).coerceIn(150.0, 1500.0) // AI 说话/回声尾窗：更高门限
        val endThresh = (noiseFloor * 1.5 + 15).coerceIn(40.0, 400.0)    // 句尾：真静音才判

        when (phase) {
            Phase.IDLE -> {
                // 回声尾(1.2s)内要 interruptBase 且连续 5 帧，过尾窗即退回 startThresh、3 帧。
                val tail = aiSpeaking || (System.currentTimeMillis() - aiDoneAt < 1200)
                val th = if (tail) interruptBase else startThresh
                // Loud frames must be consecutive, because a single frame at or below th zeroes
                // the count.
                loudFrames = if (level > th) loudFrames + 1 else 0
                val frames = if (tail) 5 else 3
                if (loudFrames >= frames) {
                    loudFrames = 0; speechFrames = 0; phase = Phase.SPEAKING
                    onEvent?.invoke(Event.SpeechStart)
                    val s = AsrStream(http, onPartial)
                    s.start()
                    stream = s
                    // Only the triggering chunk reaches the new stream; the earlier loud chunks
                    // that built up the count are not forwarded.
                    s.send(pcm)
                }
            }
            Phase.SPEAKING -> {
                stream?.send(pcm)
                speechFrames++
                // 连续 ENDPOINT_QUIET_FRAMES 帧真静音即句尾；前 3 帧不判（容起句抖）
                if (speechFrames > 3) quietFrames = if (level < endThresh) quietFrames + 1 else 0
                // 硬上限 200 帧：持续有声时兜底切句
                if (quietFrames >= ENDPOINT_QUIET_FRAMES || speechFrames > 200) {
                    quietFrames = 0
                    phase = Phase.FINISHING
                    onEvent?.invoke(Event.SpeechEnd)
                    val s = stream
                    stream = null
                    // Each finish gets a generation number, and its Reply is sent only if no later
                    // finish has started since. It returns the phase to IDLE only if the user has not
                    // resumed speaking meanwhile.
                    val gen = ++finishGen
                    scope.launch {
                        // When no stream exists, orEmpty yields an empty string, which then fails
                        // the length check below.
                        val text = s?.finish().orEmpty()
                        if (gen == finishGen && phase == Phase.FINISHING) phase = Phase.IDLE
                        // 只回报最新一轮收尾的结果，过短的文本丢弃
                        if (gen == finishGen && text.length >= 2) onEvent?.invoke(Event.Reply(text))
                    }
                }
            }
            Phase.FINISHING -> {
                // 收尾窗继续认话：连续 3 帧高于阈值即重新起说
                val tail = aiSpeaking || (System.currentTimeMillis() - aiDoneAt < 1200)
                val th = if (tail) interruptBase else startThresh
                // Unlike IDLE, this phase needs 3 consecutive loud frames even inside the echo
                // tail; only the threshold rises.
                if (level > th) {
                    loudFrames++
                    if (loudFrames >= 3) {
                        loudFrames = 0; speechFrames = 0; phase = Phase.SPEAKING
                        onEvent?.invoke(Event.SpeechStart)
                        // The previous stream's finish keeps running; because finishGen has not
                        // moved, its Reply is still delivered, but it no longer resets the phase.
                        val s = AsrStream(http, onPartial); s.start(); stream = s; s.send(pcm)
                    }
                } else loudFrames = 0
            }
        }
    }

    companion object {
        /** 连续静音帧数判句尾 */
        private const val ENDPOINT_QUIET_FRAMES = 9
    }
}
