/*
 * Serializable request body pairing an ID token with a device ID.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * An omitted device_id takes Api.deviceId's value when each instance is built.
 */
@Serializable
data class RebindBody(
    val id_token: String,
    val device_id: String = Api.deviceId,
)
