/*
 * Serializable password-change result, where a missing ok field decodes as false.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordReply(
    val ok: Boolean = false,
)
