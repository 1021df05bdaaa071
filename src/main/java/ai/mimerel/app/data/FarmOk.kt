/*
 * Serializable single-flag result; an absent ok key decodes as false.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmOk(
    val ok: Boolean = false
)
