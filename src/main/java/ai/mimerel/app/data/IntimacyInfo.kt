/*
 * Serializable intimacy record whose fields all have defaults, so absent keys decode to defaults.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class IntimacyInfo(
    val score: Int = 0,
    val level: String = "相识",
    val cur: Int = 0,
    val next: Int? = null,
    val progress: Double = 0.0
)
