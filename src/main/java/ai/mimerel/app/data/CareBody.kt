/*
 * Serializable body for a character id; device_id defaults to Api.deviceId, read at each
 * construction.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CareBody(
    val character_id: String,
    val device_id: String = Api.deviceId,
)
