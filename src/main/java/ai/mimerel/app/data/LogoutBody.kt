package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * Logout body; device_id defaults to Api.deviceId, read each time a body is built.
 */
@Serializable
data class LogoutBody(
    val id_token: String = "",
    val device_id: String = Api.deviceId,
)
