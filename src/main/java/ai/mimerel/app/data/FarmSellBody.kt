/*
 * Serializable payload pairing an ID token with an item name and quantity.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable data class FarmSellBody(val id_token: String, val item: String, val qty: Int)
