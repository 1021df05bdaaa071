/*
 * Serializable comment; every field has a default, so JSON missing keys still decodes.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Comment(
    val author: String = "",
    val content: String = "",
    val created_at: Long = 0
)
