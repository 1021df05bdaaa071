/*
 * Holds the single current call's clients, settings and buffered voice audio in one process-wide
 * object. active is true only while talk is set. clear() resets every call field except scope.
 */
package ai.mimerel.app.rtc

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** 进程级单例：保存当前通话的连接与状态 */
object CallSession {
    var talk: TalkClient? = null
    var player: TalkPlayer? = null
    var duplex: DuplexTalk? = null
    var startedAt: Long = 0L
    // 录音静音开关 + 当前角色/音色 + 通话语音缓冲(PCM) + 当前轮消息索引
    var muted: Boolean = false
    var charId: String = ""
    var voiceId: String = ""
    val voiceBuf = ByteArrayOutputStream()
    var turnMsgIdx: Int = -1
    /** 在途回复数 */
    val pendingReplies = AtomicInteger(0)
    // 进程级协程作用域
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun clear() { talk = null; player = null; duplex = null; startedAt = 0L; muted = false; charId = ""; voiceId = ""; voiceBuf.reset(); turnMsgIdx = -1; pendingReplies.set(0) }
    /** 是否有进行中的通话 */
    val active: Boolean get() = talk != null
}
