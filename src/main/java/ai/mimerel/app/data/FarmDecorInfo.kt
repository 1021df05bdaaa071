/*
 * Serializable decor record whose fields all default to empty, so keys absent from input still
 * decode.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmDecorInfo(
    val id: String = "",
    val name: String = "",
    val cost: Map<String, Int> = emptyMap(),
)
