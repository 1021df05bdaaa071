/*
 * Serializable body pairing id_token and device_id with target to_num_id and amount.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ShellsTransferBody(
    val id_token: String = "",
    val device_id: String = "",
    val to_num_id: Long = 0,
    val amount: Int = 0
)
