/*
 * Wraps a like request for one post as a no-argument callback: invoking it launches a coroutine in
 * the given scope, asks the gateway to like the post, and writes the returned post back into the
 * shared list.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Post
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LikePostAction(
    private val scope: CoroutineScope,
    private val p: Post,
    private val posts: SnapshotStateList<Post>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val post = Api.gateway.likePost(p.id)
                // The post is found by id when the response arrives, so a reordered list still
                // gets the right slot; if the post is gone (index -1), nothing is written.
                val idx = posts.indexOfFirst { it.id == p.id }
                if (idx >= 0) posts[idx] = post
            } catch (e: Exception) {
                // a failed like leaves the list unchanged
            }
        }
    }
}
