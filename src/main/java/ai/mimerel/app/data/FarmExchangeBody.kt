/*
 * Serializable pair of an ID token and a decor ID; neither field has a default, so both are
 * required when decoding.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmExchangeBody(
    val id_token: String,
    val decor_id: String,
)
