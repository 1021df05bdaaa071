package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Gateway
import ai.mimerel.app.data.Post
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

suspend fun Gateway.publish(text: String, uri: Uri?, ctx: Context): Unit = TODO("Community tab: feed, publish, like, comment, copy")
suspend fun Gateway.like(id: String): Unit = TODO("Community tab: feed, publish, like, comment, copy")
suspend fun Gateway.comment(id: String, text: String): Unit = TODO("Community tab: feed, publish, like, comment, copy")

fun copyText(context: Context, text: String): Unit = TODO("Community tab: feed, publish, like, comment, copy")

fun onSubmitPost(scope: CoroutineScope, input: MutableState<String>, posting: MutableState<Boolean>, photoUri: MutableState<Uri?>,
                 list: SnapshotStateList<Post>, ctx: Context): Any? = TODO("Community tab: feed, publish, like, comment, copy")

suspend fun submitReply(post: Post, text: String, posts: SnapshotStateList<Post>): Unit = TODO("Community tab: feed, publish, like, comment, copy")
