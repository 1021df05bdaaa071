/*
 * Settles a failed stream against the placeholder message at idx, where a negative index means no
 * placeholder was added.
 */
package ai.mimerel.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/**
 * 处理流式错误：已有累积文本时把占位更新为清洗后的文本，否则把占位更新为出错提示，无占位时追加一条出错提示消息。
 */
internal suspend fun handleStreamError(idx: Ref.IntRef, sb: StringBuilder, messages: SnapshotStateList<UiMsg>, e: Exception) {
    // Text that already streamed is kept after cleaning instead of being replaced by the error
    // notice; the notice shows only when the buffer is empty.
    if (idx.element >= 0 && sb.isNotEmpty()) messages[idx.element] = messages[idx.element].copy(text = ChatStore.cleanActs(sb.toString()))
    else if (idx.element >= 0) messages[idx.element] = messages[idx.element].copy(text = "网络开小差了：${e.message}")
    else messages.add(UiMsg(mine = false, text = "网络开小差了：${e.message}"))
}
