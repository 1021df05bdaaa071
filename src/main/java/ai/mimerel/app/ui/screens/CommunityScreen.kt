/*
 * Builds the community tab: a composer for a text post with an optional picked image, above a list
 * of posts fetched from `Api.gateway`. `CommunityScreen` holds the list and the composer state,
 * loads posts once, and after each publish, like or comment refetches the whole list and replaces
 * the contents of `posts`. `PostCard` shows one post and passes like and comment actions back up
 * through callbacks, so it never calls the API itself. `timeAgo` turns a creation timestamp in
 * epoch seconds into a coarse age for the card header.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Post
import ai.mimerel.app.ui.components.MosaicGradient
import ai.mimerel.app.ui.theme.btnPinkA
import ai.mimerel.app.ui.theme.btnPinkB
import ai.mimerel.app.ui.theme.glassFlat
import ai.mimerel.app.ui.theme.pinkDeep
import ai.mimerel.app.ui.theme.pinkPrimary
import ai.mimerel.app.ui.theme.pinkSoft
import ai.mimerel.app.ui.theme.skyDeep
import ai.mimerel.app.ui.theme.textSub
import ai.mimerel.app.ui.theme.textWarm

import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

import kotlinx.coroutines.launch

/** 社区 tab：发帖（文字+图片）与帖子列表 */
@Composable
fun CommunityScreen() {
    val scope = rememberCoroutineScope()
    // A snapshot state list, so the clear-and-refill after every API call recomposes the list.
    // Each refetch replaces the whole contents, so local order and counts always match the
    // server's last response.
    val posts = remember { mutableStateListOf<Post>() }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var posting by remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    var imgUri by remember { mutableStateOf<Uri?>(null) }
    // `GetContent` delivers null when the user cancels the picker, so cancelling also clears any
    // image already chosen.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { imgUri = it }
    val ctx = LocalContext.current

    // Keyed on `Unit`, so the initial load runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        try {
            posts.clear()
            // Clearing first avoids duplicates if the effect runs again after the screen re-enters
            // composition.
            posts.addAll(Api.gateway.posts())
        } catch (_: Exception) { failed = true }
        // Set after both success and failure, so the spinner always gives way to either the list
        // or a message.
        loading = false
    }

    Box(Modifier.fillMaxSize()) {
        MosaicGradient(Modifier.fillMaxSize(), variant = 1)
        Column(Modifier.fillMaxSize()) {
            Text("", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp))

            // 发帖输入区（文字 + 图片）
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp)
                    .glassFlat(18.dp, 0.78f).padding(16.dp)
            ) {
                BasicTextField(
                    value = draft, onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = textWarm, fontSize = 15.sp)
                ) { inner ->
                    if (draft.isEmpty()) Text("分享你和 TA 的故事…", color = textSub, fontSize = 15.sp)
                    inner()
                }
                Spacer(Modifier.height(10.dp))
                // The preview shows only while an image is selected. Its close badge sets `imgUri`
                // back to null, which removes it from the next post.
                imgUri?.let { u ->
                    Box(Modifier.padding(bottom = 10.dp)) {
                        AsyncImage(model = u, contentDescription = "", modifier = Modifier.height(110.dp).clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Crop)
                        Box(Modifier.align(Alignment.TopEnd).padding(6.dp).size(22.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)).clickable { imgUri = null }, contentAlignment = Alignment.Center) {
                            Icon(Icons.Default.Close, "", modifier = Modifier.size(14.dp), tint = Color.White)
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.AddPhotoAlternate, "", tint = skyDeep, modifier = Modifier.size(26.dp).clickable { picker.launch("image/*") })
                    Spacer(Modifier.weight(1f))
                    // `posting` turns true as soon as the button is tapped, so a second tap cannot
                    // send the same draft twice while the request is in flight. A blank draft
                    // cannot be sent even when an image is attached.
                    val canPost = draft.isNotBlank() && !posting
                    Text("",
                        color = if (canPost) Color.White else textSub, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clip(CircleShape).background(if (canPost) pinkPrimary else pinkSoft)
                            .clickable(enabled = canPost) {
                                posting = true
                                // The draft and image are copied into locals before the fields are
                                // cleared, so the coroutine sends what was on screen at tap time
                                // even if the user starts typing again.
                                val text = draft; val uri = imgUri
                                draft = ""; imgUri = null
                                scope.launch {
                                    // 发布失败：把文字和图片放回输入区，不丢帖子
                                    var sent = false
                                    // `sent` separates the two steps. If `publish` throws, the
                                    // text and image go back into the composer. If only the
                                    // refetch throws, the post already exists and the composer
                                    // stays empty, so a retry would not post it again.
                                    try { Api.gateway.publish(text, uri, ctx); sent = true; posts.clear(); posts.addAll(Api.gateway.posts()) } catch (_: Exception) {
                                        if (!sent) { draft = text; imgUri = uri }
                                    }
                                    // Runs after success and after failure, so the button always
                                    // becomes usable again.
                                    posting = false
                                }
                            }.padding(horizontal = 20.dp, vertical = 8.dp))
                }
            }
            Spacer(Modifier.height(16.dp))

            // `failed` is set only by the initial load. A list that is empty after a failed first
            // fetch shows the error text, and one that loaded with no posts shows the invitation
            // to post.
            if (loading) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = pinkPrimary) }
            } else if (posts.isEmpty()) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text(if (failed) "加载失败，请稍后再试" else "还没有人发帖，来抢沙发～", color = textSub, fontSize = 14.sp)
                }
            } else {
                // `weight(1f)` lets the list fill the height left below the composer and scroll
                // within it.
                LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(10.8.dp)) {
                    // Keying items by post id keeps each card's `remember(p.id)` state attached to
                    // its own post when a refetch reorders the list.
                    items(posts, key = { it.id }) { p ->
                        PostCard(p,
                            onLike = {
                                scope.launch {
                                    // Errors are swallowed here, so a failed like leaves the list
                                    // unchanged and shows no message.
                                    try { Api.gateway.like(p.id); posts.clear(); posts.addAll(Api.gateway.posts()) } catch (_: Exception) {}
                                }
                            },
                            onComment = { text ->
                                scope.launch {
                                    try { Api.gateway.comment(p.id, text); posts.clear(); posts.addAll(Api.gateway.posts()) } catch (_: Exception) {}
                                }
                            })
                    }
                }
            }
        }
    }
}

@Composable
fun PostCard(p: Post, onLike: () -> Unit, onComment: (String) -> Unit) {
    val ctx = LocalContext.current
    // Keyed on `p.id`, so the expanded flag resets whenever this slot shows a different post.
    var expanded by remember(p.id) { mutableStateOf(false) }
    var commentText by remember { mutableStateOf("") }

    Column(Modifier.glassFlat(18.dp, 0.72f).padding(16.dp)) {
        // 作者行
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Posts without an avatar get a gradient circle showing the first character of the
            // author name.
            if (p.avatar.isNotEmpty()) {
                // The avatar value is treated as a path and appended to `Api.gatewayUrl` to form
                // the image URL.
                AsyncImage(model = Api.gatewayUrl + p.avatar.trimStart(*charArrayOf()), contentDescription = p.author,
                    modifier = Modifier.size(36.dp).clip(CircleShape), contentScale = ContentScale.Crop)
            } else {
                Box(Modifier.size(36.dp).clip(CircleShape).background(Brush.linearGradient(listOf(btnPinkA, btnPinkB))), contentAlignment = Alignment.Center) {
                    Text(p.author.take(1), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(p.author, color = textWarm, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(timeAgo(p.created_at), color = textSub, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            // 点赞按钮 + 计数
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tap goes straight to the parent's `onLike`. The count shown next to the
                // heart changes only after the parent has refetched the list.
                IconButton(onClick = onLike, modifier = Modifier.size(32.dp)) {
                    Icon(Icons.Default.Favorite, "", tint = pinkPrimary, modifier = Modifier.size(18.dp))
                }
                Text("${p.likes}", color = textSub, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(10.dp))

        // 正文（长按复制）
        Text(p.content, color = textWarm, fontSize = 14.sp, lineHeight = 21.sp,
            modifier = Modifier.combinedClickable(onClick = {}, onLongClick = { copyText(ctx, p.content) }))

        // 图片
        if (p.image.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // The image is drawn at 16:9, capped at 340 dp high and cropped to fill, so tall
            // images cannot dominate the feed.
            AsyncImage(model = Api.gatewayUrl + p.image.trimStart(*charArrayOf()), contentDescription = "",
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).heightIn(max = 340.dp).clip(RoundedCornerShape(14.dp)), contentScale = ContentScale.Crop)
        }

        Spacer(Modifier.height(10.dp))
        // 评论区（展开/收起）
        val commentCount = p.comments.size
        // This label is the only control that toggles the comment section, and it stays tappable
        // when the post has no comments.
        Text(if (commentCount > 0) "$commentCount" else "",
            color = textSub, fontSize = 12.sp,
            modifier = Modifier.clickable { expanded = !expanded })

        if (expanded) {
            Spacer(Modifier.height(8.dp))
            // 已有评论列表
            p.comments.forEach { c ->
                Column(Modifier.fillMaxWidth().padding(8.dp, 3.dp, 4.dp, 3.dp)) {
                    Text(c.author, color = pinkDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    Text(c.content, color = textWarm, fontSize = 13.sp, lineHeight = 19.sp,
                        modifier = Modifier.combinedClickable(onClick = {}, onLongClick = { copyText(ctx, c.content) }))
                }
                Spacer(Modifier.height(6.dp))
            }
            // 发评论
            Row(Modifier.fillMaxWidth().padding(4.dp, 4.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(value = commentText, onValueChange = { commentText = it },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = textWarm, fontSize = 13.sp),
                    singleLine = true) { inner ->
                    if (commentText.isEmpty()) Text("", color = textSub, fontSize = 13.sp)
                    inner()
                }
                Text("",
                    color = if (commentText.isNotBlank()) Color.White else textSub, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(CircleShape).background(if (commentText.isNotBlank()) pinkPrimary else pinkSoft)
                        .clickable(enabled = commentText.isNotBlank()) { val t = commentText.trim(); commentText = ""; onComment(t) }
                        .padding(14.dp, 6.dp))
            }
        }
    }
}

// 工具
private fun timeAgo(ts: Long): String {
    // Non-positive timestamps count as missing, so no age is computed for them.
    if (ts <= 0) return ""
    // Treats `ts` as epoch seconds. For a post made 7200 s ago, `d` is 7200, which falls in the
    // under-86400 branch and gives 7200 / 3600 = 2.
    val d = System.currentTimeMillis() / 1000 - ts
    // Ages are truncated to whole units. For example, 119 s gives 1 and 3599 s gives 59 in the
    // minutes branch. A clock skew that makes `d` negative lands in the first branch.
    return when {
        d < 60 -> ""
        d < 3600 -> "${d / 60}"
        d < 86400 -> "${d / 3600}"
        else -> "${d / 86400}"
    }
}
