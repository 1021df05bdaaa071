/*
 * Serializable snapshot of the player's farm progress; every field has a default, so absent JSON
 * keys still decode.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmProfileInfo(
    val level: Int = 1,
    val exp: Int = 0,
    val exp_next: Int = 0,
    val unlocked_plots: Int = 2,
    val coins: Long = 0,
    val trees_left: Int = 0,
)
