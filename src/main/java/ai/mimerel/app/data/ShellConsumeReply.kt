/*
 * Serializable holder of three fields; an absent key decodes to its default, such as false or 0.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ShellConsumeReply(
    val ok: Boolean = false,
    val order_id: String = "",
    val shells: Int = 0
)
