/*
 * Serializable farm event with its choices; every field has a default, so keys absent from the
 * input still decode.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmEventInfo(
    val id: Long = 0,
    val key: String = "",
    val title: String = "",
    val desc: String = "",
    val choices: List<FarmEventChoiceInfo> = emptyList(),
)
