/*
 * Serializable body carrying a character id, a seconds count and an optional id token.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CallIntimacyBody(
    val character_id: String,
    val seconds: Int,
    val id_token: String = "",
)
