/*
 * Serializable news item; every field has a default, so absent keys still decode.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmNewsInfo(
    val id: Long = 0,
    val type: String = "",
    val text: String = "",
    val created_at: Long = 0
)
