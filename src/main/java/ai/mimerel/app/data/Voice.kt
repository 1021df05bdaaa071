/*
 * Serializable voice record: id, name and gender are required; the other three default to empty.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Voice(
    val id: String,
    val name: String,
    val gender: String,
    val sample_url: String = "",
    val ref_text: String = "",
    val server_path: String = ""
)
