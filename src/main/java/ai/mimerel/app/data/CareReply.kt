/*
 * Serializable reply; both defaults let decoding succeed when character_id or text is missing.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CareReply(
    val character_id: String = "",
    val text: String = "",
)
