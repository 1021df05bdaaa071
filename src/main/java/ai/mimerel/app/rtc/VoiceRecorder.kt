/*
 * Records the microphone as 16 kHz mono 16-bit PCM and passes raw chunks to a callback on a
 * background thread. start first calls stop, then builds an AudioRecord on the voice-communication
 * source. It attaches echo cancellation and noise suppression when possible, then starts a reader
 * thread. stop clears the shared flag and releases the recorder and effects, which ends that
 * thread's loop.
 */
package ai.mimerel.app.rtc

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import kotlin.concurrent.thread

/** 麦克风采集 PCM 16kHz 单声道 16位，分块回调（不含WAV头）。
 *  开启系统回声消除(AEC)+降噪(NS)，切断"AI说的话又被麦克风收回去当你说的"。*/
class VoiceRecorder {
    private var recorder: AudioRecord? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    /**
     * Volatile because the reader thread polls it while start and stop write it from the caller's
     * thread.
     */
    @Volatile private var recording = false

    /** 开始录音；onChunk 每帧回调一块 ByteArray（PCM）。须在 RECORD_AUDIO 权限已授予后调用。*/
    fun start(onFail: ((String) -> Unit)? = null, onChunk: (ByteArray) -> Unit) {
        stop()
        val sr = 16000
        val minBuf = AudioRecord.getMinBufferSize(
            sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // 通话档：系统内建回声消除/降噪；
        // 初始化失败说明麦克风被占用/无权限——必须上报，否则录音无声且无反馈。
        recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, sr,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            minBuf * 2
        )
        // On failure this reports through onFail and leaves recorder null, so no reader thread is
        // started.
        if (recorder?.state != AudioRecord.STATE_INITIALIZED) {
            try { recorder?.release() } catch (_: Exception) {}
            recorder = null
            onFail?.invoke("麦克风初始化失败，请检查录音权限")
            return
        }
        val sid = recorder?.audioSessionId ?: 0
        // With a zero session id no effect can be attached. create can also return null, which
        // leaves aec or ns null, and stop then has nothing to release.
        if (sid != 0) {
            try {
                AcousticEchoCanceler.create(sid)?.let { aec = it; it.enabled = true }
            } catch (_: Throwable) {}
            try {
                NoiseSuppressor.create(sid)?.let { ns = it; it.enabled = true }
            } catch (_: Throwable) {}
        }
        recording = true
        try { recorder?.startRecording() } catch (e: Exception) {
            recording = false; onFail?.invoke("麦克风启动失败：${e.message}"); return
        }
        val rec = recorder
        thread(name = "mimerel-rec") {
            val buf = ByteArray(3200) // 100ms @16-bit mono16kHz
            try {
                // Reads only its own recorder: a restart hands the next recorder to a new thread.
                while (recording && recorder === rec) {
                    val n = rec?.read(buf, 0, buf.size) ?: -1
                    // The buffer is reused for every read, so each chunk is a copy cut to the n
                    // bytes actually read. Zero or negative results, which are errors, are
                    // skipped.
                    if (n > 0) onChunk(buf.copyOf(n))
                }
            } catch (_: Throwable) {}
        }
    }

    fun stop() {
        recording = false
        try {
            recorder?.stop()
            recorder?.release()
        } catch (_: Exception) {}
        recorder = null
        runCatching { aec?.release() }
        runCatching { ns?.release() }
        aec = null; ns = null
    }
}
