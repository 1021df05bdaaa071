/*
 * Trial-registration request body whose device_id defaults to Api.deviceId, read at each
 * construction.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TrialRegisterBody(
    val device_id: String = Api.deviceId
)
