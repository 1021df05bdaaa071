package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Post
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

class PostItemContent(
    private val items: List<Post>,
    private val coroutineScope: CoroutineScope,
    private val posts: SnapshotStateList<Post>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If changed carries no scope state in bits 6, compare here: 4 means changed, 2 unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The same check for index in bits 0x30: 32 means changed, 16 unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the item scope nor the index changed
        if ((dirty and 0x93) == 146 && composer.skipping) {
            // Reaching 146 needs 2 and 16 for an unchanged scope and index, plus 128, with bit 1
            // clear.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val post = items[index]
            composer.startReplaceGroup(94994304)
            composer.startReplaceGroup(-1382409527)
            // A new scope or a different post instance rebuilds the callback, so it never holds a
            // stale post.
            val actionInvalid = composer.changedInstance(coroutineScope) or composer.changedInstance(post)
            var action = composer.rememberedValue()
            // Composer.Empty means nothing is remembered in this slot yet.
            if (actionInvalid || action === Composer.Empty) {
                action = PostAction(coroutineScope, post, posts)
                composer.updateRememberedValue(action)
            }
            val onAction = action as () -> Unit
            composer.endReplaceGroup()
            // A separate group keeps the reply handler in its own remembered slot.
            composer.startReplaceGroup(-1382394141)
            val replyInvalid = composer.changedInstance(coroutineScope) or composer.changedInstance(post)
            var reply = composer.rememberedValue()
            if (replyInvalid || reply === Composer.Empty) {
                reply = PostReplyHandler(coroutineScope, post, posts)
                composer.updateRememberedValue(reply)
            }
            val onReply = reply as (String) -> Unit
            composer.endReplaceGroup()
            PostCard(post, onAction, onReply, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
