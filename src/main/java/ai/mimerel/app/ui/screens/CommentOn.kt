package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.CommentBody
import ai.mimerel.app.data.Post
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.commentOn(p: Post, text: String, list: SnapshotStateList<Post>) {
    try {
        val name = Api.nickname.ifEmpty { "幻境用户·${Api.deviceId.takeLast(4)}" }
        val post = Api.gateway.commentPost(p.id, CommentBody(name, text))
        val idx = list.indexOfFirst { it.id == p.id }
        if (idx >= 0) list[idx] = post
        // reload the whole feed after a pause
        launch {
            delay(20000L)
            try {
                val fresh = Api.gateway.posts()
                // The whole list is replaced, overwriting any edits made during the 20-second
                // delay.
                list.clear()
                list.addAll(fresh)
            } catch (e: Exception) {
                // keep the current list if the reload fails
            }
        }
    } catch (e: Exception) {
        // a failed comment leaves the list unchanged
    }
}
