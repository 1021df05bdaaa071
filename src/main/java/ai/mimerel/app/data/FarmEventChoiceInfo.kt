/*
 * Serializable key and label; the empty-string defaults let decoding succeed when either field is
 * missing.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmEventChoiceInfo(
    val key: String = "",
    val label: String = "",
)
