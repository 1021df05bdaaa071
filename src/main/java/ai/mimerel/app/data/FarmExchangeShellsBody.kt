/*
 * Serializable holder for an id token and an integer shell count; its JSON keys match the
 * snake_case property names.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmExchangeShellsBody(
    val id_token: String,
    val shells: Int,
)
