/*
 * Holds one farm plot's state as a kotlinx.serialization record; every field has a default, so
 * missing keys decode as zero, false or empty.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * Serialized keys match the property names exactly, underscores included.
 */
@Serializable
data class FarmPlotInfo(
    val idx: Int = 0,
    val unlocked: Boolean = false,
    val crop: String = "",
    val ai_planted: Boolean = false,
    val planted_at: Long = 0,
    val watered_at: Long = 0,
    val fertilized: Boolean = false,
    val progress: Double = 0.0,
    val mature_at: Long = 0,
    val thirsty: Boolean = false,
    val mature: Boolean = false,
)
