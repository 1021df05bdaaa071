/*
 * Swaps in a copy of the placeholder message carrying the latest partial reply text.
 */
package ai.mimerel.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

/**
 * 流式累积过程中更新占位消息的显示文本。
 */
internal suspend fun updateShownText(idx: Ref.IntRef, messages: SnapshotStateList<UiMsg>, shown: String) {
    // Negative idx means no placeholder exists, so this partial text is dropped.
    if (idx.element >= 0) messages[idx.element] = messages[idx.element].copy(text = shown)
}
