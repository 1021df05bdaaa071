/*
 * Serializable request body that pairs an id token with a seed id and an integer quantity.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmBuySeedBody(
    val id_token: String,
    val seed_id: String,
    val qty: Int,
)
