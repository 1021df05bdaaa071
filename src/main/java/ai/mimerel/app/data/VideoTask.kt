/*
 * Serializable video task record; every field defaults to an empty string.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class VideoTask(
    val task_id: String = "",
    val status: String = "",
    val url: String = ""
)
