/*
 * Serializable payload pairing an id_token string with an integer plot.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so id_token stays as written.
 */
@Serializable
data class FarmPlotBody(
    val id_token: String,
    val plot: Int,
)
