// Stand-in for the gateway's community endpoints: the post feed (newest first), publishing a post from
// multipart text parts with an optional image part, likes and comments, per post, kept in memory
// (GatewayStandIn.posts). A post's image is stored in GatewayStandIn.files and served back at the path its
// image field gives (relative to the gateway root).
package ai.mimerel.app.host

import ai.mimerel.app.data.Comment
import ai.mimerel.app.data.CommentBody
import ai.mimerel.app.data.Post

fun GatewayStandIn.communityRoutes() {
    /** Replaces post [id] with [change] of it; null when there is no such post. */
    fun update(id: String?, change: (Post) -> Post): Post? = synchronized(posts) {
        val i = posts.indexOfFirst { it.id == id }
        if (i < 0) null else change(posts[i]).also { posts[i] = it }
    }

    route("GET", "api/posts") { ok(posts.toList()) }
    route("POST", "api/posts") { call ->
        val content = call.text("content").orEmpty()
        if (content.isBlank()) return@route error(400, "内容不能为空")
        synchronized(posts) {
            val id = "post_${posts.size + 1}"
            val image = call.parts["image"]?.let { (name, bytes) ->
                val ext = name.orEmpty().substringAfterLast('.', "jpg")
                "files/posts/$id.$ext".also { files["/$it"] = "image/$ext" to bytes }
            }.orEmpty()
            val post = Post(id, call.text("author").orEmpty(), content, System.currentTimeMillis() / 1000, image = image)
            posts.add(0, post)
            ok(post)
        }
    }
    route("POST", "api/posts/{id}/like") { call ->
        update(call.params["id"]) { it.copy(likes = it.likes + 1) }?.let { ok(it) } ?: error(404, "帖子不存在")
    }
    route("POST", "api/posts/{id}/comments") { call ->
        val body = call.body(CommentBody.serializer())
        update(call.params["id"]) { it.copy(comments = it.comments + Comment(body.author, body.content, System.currentTimeMillis() / 1000)) }
            ?.let { ok(it) } ?: error(404, "帖子不存在")
    }
}
