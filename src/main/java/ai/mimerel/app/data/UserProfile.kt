/*
 * Serializable profile whose device_id, when omitted, takes Api.deviceId's value at construction
 * time.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val nickname: String = "",
    val bio: String = "",
    val avatar: String = "",
    val device_id: String = Api.deviceId,
)
