/*
 * Saves PCM audio as WAV voice messages in one private folder shared by all characters. Each file
 * name carries the characterId as a prefix. write adds a 44-byte header to the PCM, saves the
 * file, then uses list to trim that character's older files. clearAll empties the whole folder.
 */
package ai.mimerel.app.rtc

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 本地语音消息：把一段 PCM16 加上 WAV 头存到本地，按角色区分。*/
object VoiceMsgs {
    /**
     * mkdirs runs on every call, so callers always get an existing folder.
     */
    private fun dir(context: Context): File = File(context.filesDir, "voice_msgs").apply { mkdirs() }

    /** 某角色的本地语音消息列表（按时间倒序，最新在前）。*/
    fun list(context: Context, characterId: String): List<File> =
        dir(context).listFiles { f -> f.name.startsWith("${characterId}_") && f.name.endsWith(".wav") }
            ?.sortedByDescending { it.name }.orEmpty()

    /** 删除全部本地语音消息。*/
    fun clearAll(context: Context) {
        try {
            val files = dir(context).listFiles().orEmpty()
            for (f in files) { f.delete() }
        } catch (_: Exception) { }
    }

    /** 写一条语音消息：pcm=16bit单声道24kHz。返回写入的文件。*/
    fun write(context: Context, characterId: String, pcm: ByteArray): File? {
        // 4800 bytes is 2400 samples of 16-bit mono, which is 0.1 s at 24 kHz.
        if (pcm.size < 2400 * 2) return null // < 0.1秒 不写
        val f = File(dir(context), "${characterId}_${System.currentTimeMillis()}.wav")
        return try {
            f.writeBytes(wavHeader(pcm.size) + pcm)
            // 只留每角色最近20条（老的滑掉）
            val all = list(context, characterId)
            // list sorts by name with a millisecond suffix, so newest comes first and the new file
            // is already counted; drop(20) deletes everything past the 20 newest.
            if (all.size > 20) all.drop(20).forEach { it.delete() }
            f
        } catch (_: Exception) { null }
    }

    private fun wavHeader(dataLen: Int): ByteArray {
        val rate = 24000; val channels = 1; val bits = 16
        val byteRate = rate * channels * bits / 8
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts the 36 header bytes after this field plus the data, so 4800 PCM
        // bytes give 4836; byteRate comes to 24000 × 2 = 48000.
        b.put("RIFF".toByteArray()); b.putInt(36 + dataLen); b.put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()); b.putInt(16); b.putShort(1); b.putShort(channels.toShort())
        b.putInt(rate); b.putInt(byteRate); b.putShort((channels * bits / 8).toShort()); b.putShort(bits.toShort())
        b.put("data".toByteArray()); b.putInt(dataLen)
        return b.array()
    }
}
