/*
 * Serializable pair of id_token and text; neither has a default, so decoding needs both.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmDiaryWriteBody(
    val id_token: String,
    val text: String,
)
