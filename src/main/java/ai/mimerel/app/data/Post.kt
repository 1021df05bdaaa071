/*
 * Serializable record of one post with its author, content, likes, images and nested comments.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills in any missing key.
 */
@Serializable
data class Post(
    val id: String = "",
    val author: String = "",
    val content: String = "",
    val created_at: Long = 0,
    val likes: Int = 0,
    val avatar: String = "",
    val image: String = "",
    val comments: List<Comment> = emptyList()
)
