/*
 * Serializable payload of a token, decor id and slot; snake_case property names become the
 * serialized keys unchanged.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmDecorPlaceBody(val id_token: String, val decor_id: String, val slot: Int)
