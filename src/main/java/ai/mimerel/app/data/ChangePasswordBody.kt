/*
 * Serializable password-change request carrying an identity token and new password; snake_case
 * property names become the JSON keys.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordBody(
    val id_token: String,
    val new_password: String,
)
