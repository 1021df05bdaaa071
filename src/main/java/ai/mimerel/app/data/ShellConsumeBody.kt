/*
 * Serializable holder of four fields; the defaults let kotlinx decoding accept absent keys.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ShellConsumeBody(
    val id_token: String = "",
    val device_id: String = "",
    val item: String = "",
    val shells: Int = 0,
)
