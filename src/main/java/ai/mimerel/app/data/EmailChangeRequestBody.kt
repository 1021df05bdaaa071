package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * Email change ①: request a change to `new_email`.
 */
@Serializable
data class EmailChangeRequestBody(
    val id_token: String,
    val new_email: String,
)
