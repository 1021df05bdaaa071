/*
 * Serializable page of FarmDiaryItem entries with a more flag; missing keys decode as empty and
 * false.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FarmDiaryPage(
    val items: List<FarmDiaryItem> = emptyList(),
    val more: Boolean = false,
)
