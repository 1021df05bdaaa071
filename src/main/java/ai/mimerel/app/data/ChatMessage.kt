/*
 * Serializable chat message made of a role and content, both required when decoding.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val role: String,
    val content: String,
)
