/*
 * Decodes a shells transfer reply; each field takes its default when the JSON omits it.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ShellsTransferReply(
    val ok: Boolean = false,
    val shells: Int = 0,
    val to_num_id: Long = 0,
    val to_nickname: String = ""
)
