/*
 * Serializable item name and quantity pair; either field left out on decode gets its default.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmInvItem(
    val item: String = "",
    val qty: Int = 0,
)
