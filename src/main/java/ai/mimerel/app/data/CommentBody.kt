/*
 * Serializable author and content pair; with no defaults, decoding requires both fields.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentBody(val author: String, val content: String)
