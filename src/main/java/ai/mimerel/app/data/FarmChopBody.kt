/*
 * Serializable body object wrapping one required id_token string field.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable data class FarmChopBody(val id_token: String)
