/*
 * Serializable record pairing an ID token with a device ID, plus an optional invite code.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * JSON lacking invite_code decodes with it set to an empty string.
 */
@Serializable
data class AuthBind(val id_token: String, val device_id: String, val invite_code: String = "")
