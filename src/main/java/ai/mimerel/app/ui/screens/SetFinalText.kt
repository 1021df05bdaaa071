/*
 * Writes the finished reply into the placeholder message by swapping in a copy with the new text.
 */
package ai.mimerel.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/**
 * 把最终文本写入占位消息。
 */
internal suspend fun setFinalText(idx: Ref.IntRef, messages: SnapshotStateList<UiMsg>, finalText: String) {
    // A negative index means no placeholder exists, so nothing is written.
    if (idx.element >= 0) messages[idx.element] = messages[idx.element].copy(text = finalText)
}
