/*
 * Begins a streamed reply by appending an empty placeholder message and turning streaming on.
 */
package ai.mimerel.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/**
 * 开始一轮流式回复：记下占位消息的位置到 replyIdx，插入一条空的回复消息，
 * 并标记 streaming=true。
 */
internal fun startStreamReply(
    replyIdx: Ref.IntRef,
    messages: SnapshotStateList<UiMsg>,
    streaming: MutableState<Boolean>,
) {
    // The size is read before the add, so it equals the placeholder's index. With 3 messages,
    // replyIdx becomes 3.
    replyIdx.element = messages.size
    messages.add(UiMsg(false, ""))
    streaming.value = true
}
