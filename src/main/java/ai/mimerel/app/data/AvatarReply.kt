/*
 * Serializable reply with one avatar string, empty when the field is absent.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AvatarReply(
    val avatar: String = "",
)
