/*
 * Serializable crop record in which every field has a default, so decoding accepts missing keys,
 * and seasons stays null when absent.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable data class FarmCropInfo(
    val id: String = "",
    val name: String = "",
    val mature_m: Int = 0,
    val quality: String = "",
    val `yield`: Int = 0,
    val seasons: List<Int>? = null,
    val flower: Boolean = false,
    val exp: Int = 0,
    val sell_price: Int = 0,
    val seed_price: Int = 0
)
