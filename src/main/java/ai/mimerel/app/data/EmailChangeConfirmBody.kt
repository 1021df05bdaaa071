package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * Email change ②: confirmation code for `new_email`.
 */
@Serializable
data class EmailChangeConfirmBody(
    val id_token: String,
    val new_email: String,
    val code: String,
)
