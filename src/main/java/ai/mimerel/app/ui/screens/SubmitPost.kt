/*
 * Publishes a new post, text only or with one image, and inserts the server's returned post at
 * index 0 of the feed list. On any exception the typed text is put back into the input state, and
 * the posting flag is cleared afterwards in both cases.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Post
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun submitPost(uri: Uri?, content: String, list: SnapshotStateList<Post>, ctx: Context, input: MutableState<String>, posting: MutableState<Boolean>) {
    try {
        val name = Api.nickname.ifEmpty { "幻境用户·${Api.deviceId.takeLast(4)}" }
        val n = name.toRequestBody(null)
        val c = content.toRequestBody(null)
        if (uri == null) {
            val post = Api.gateway.createPost(n, c)
            list.add(0, post)
        } else {
            // The image is read on the IO dispatcher; an unopenable stream gives an empty byte
            // array and an unknown type falls back to jpg, so image/png yields png.
            val (bytes, ext) = withContext(Dispatchers.IO) {
                val readBytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                val ext = ctx.contentResolver.getType(uri)?.substringAfter('/') ?: "jpg"
                Pair(readBytes, ext)
            }
            // The extension sets both the file name, for example post.png, and the part's media
            // type image/png.
            val imgPart = MultipartBody.Part.createFormData("image", "post.$ext", bytes.toRequestBody("image/$ext".toMediaType()))
            val post = Api.gateway.createPostWithImage(n, c, imgPart)
            list.add(0, post)
        }
    } catch (e: Exception) {
        // restore the text so the user can retry
        input.value = content
    }
    posting.value = false
}
