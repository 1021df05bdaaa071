/*
 * Serializable body pairing a required id_token string with a required task_key string.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmTaskBody(
    val id_token: String,
    val task_key: String
)
