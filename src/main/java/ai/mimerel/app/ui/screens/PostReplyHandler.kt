/*
 * Submits reply text for one post, together with the post list, in a new coroutine in the given
 * scope.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Post
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PostReplyHandler(
    private val scope: CoroutineScope,
    private val post: Post,
    private val posts: SnapshotStateList<Post>
) : (String) -> Unit {
    override fun invoke(text: String) {
        // invoke returns without waiting for the submission to finish.
        scope.launch {
            submitReply(post, text, posts)
        }
    }
}
