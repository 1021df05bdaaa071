package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/** 日记收藏 */
@Serializable
data class FarmDiaryFavBody(
    val id_token: String,
    val id: Long,
)
