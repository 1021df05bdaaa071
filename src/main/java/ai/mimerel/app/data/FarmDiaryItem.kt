/*
 * Serializable diary record; property names, including farm_date and created_at, serve directly as
 * its encoded keys.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes as zero, empty text or false.
 */
@Serializable
data class FarmDiaryItem(
    val id: Long = 0,
    val farm_date: Int = 0,
    val author: String = "",
    val text: String = "",
    val favorited: Boolean = false,
    val created_at: Long = 0,
)
