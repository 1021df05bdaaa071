/*
 * Serializable id_token, Long event_id and choice string; none has a default, so decoding needs
 * all three.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmEventChooseBody(
    val id_token: String,
    val event_id: Long,
    val choice: String,
)
