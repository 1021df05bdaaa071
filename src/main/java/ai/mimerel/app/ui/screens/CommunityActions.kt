/*
 * Wraps community-feed actions around Gateway calls and shared helpers. Publishing, liking and
 * commenting delegate to submitPost, likePost and commentPost, replies go through commentOn, and
 * copyText puts plain text on the clipboard and shows a toast. onSubmitPost is the button path: it
 * snapshots and clears the form, then launches submitPost.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.CommentBody
import ai.mimerel.app.data.Gateway
import ai.mimerel.app.data.Post
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.io.IOException

/** 发帖：走 submitPost（署名、文字段与图片段）；列表由调用方重新拉取。发帖失败时 submitPost 放回文字，这里抛出 */
suspend fun Gateway.publish(text: String, uri: Uri?, ctx: Context) {
    // The throwaway input starts empty, so any text found in it after submitPost is read as the
    // failure signal.
    val input = mutableStateOf("")
    submitPost(uri, text, mutableStateListOf(), ctx, input, mutableStateOf(true))
    if (input.value.isNotEmpty()) throw IOException("发布失败")
}

/** 点赞：即 likePost（LikePostAction 同一接口） */
suspend fun Gateway.like(id: String) { likePost(id) }

/** 评论：即 commentPost，署名同 commentOn */
suspend fun Gateway.comment(id: String, text: String) {
    // With no nickname set, the author falls back to the last four characters of deviceId, so
    // "a1b2c3d4" gives "幻境用户·c3d4".
    commentPost(id, CommentBody(Api.nickname.ifEmpty { "幻境用户·${Api.deviceId.takeLast(4)}" }, text))
}

/** 长按复制到剪贴板 */
fun copyText(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("text", text))
    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
}

/** 发帖按钮：置 posting、清空输入与图片，再在 scope 里 submitPost */
fun onSubmitPost(scope: CoroutineScope, input: MutableState<String>, posting: MutableState<Boolean>, photoUri: MutableState<Uri?>,
                 list: SnapshotStateList<Post>, ctx: Context): Any? {
    posting.value = true
    // Both values are captured before the fields are cleared, so the launched submission still
    // receives them.
    val content = input.value; val uri = photoUri.value
    input.value = ""; photoUri.value = null
    return scope.launch { submitPost(uri, content, list, ctx, input, posting) }
}

/** 回帖：即 commentOn */
suspend fun submitReply(post: Post, text: String, posts: SnapshotStateList<Post>): Unit =
    coroutineScope { commentOn(post, text, posts) }
