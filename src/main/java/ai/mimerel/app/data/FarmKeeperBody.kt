/*
 * Serializable pair of an id token and a character id, both required when decoded.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmKeeperBody(
    val id_token: String,
    val character_id: String,
)
