/*
 * Serializable body carrying an id token and a device id; both fields default when keys are
 * missing.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteMeBody(val id_token: String = "", val device_id: String = "")
