/*
 * Serializable chat response text, where a missing reply field decodes as an empty string.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatReply(
    val reply: String = "",
)
