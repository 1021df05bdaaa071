/*
 * Serializable payload with a token, a plot number and a seed id; no defaults, so decoding needs
 * all three.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmPlantBody(
    val id_token: String,
    val plot: Int,
    val seed_id: String
)
