package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * 角色实体。
 */
@Serializable
data class Character(
    val id: String,
    val name: String,
    val gender: String = "female",
    val portrait: String = "",
    val persona: String = "",
    val avatar_id: String = "",
    val voice_id: String = "female_1",
    val refaudio: String = "",
    val reftext: String = "",
    val status: String = "ready",
    val stage: String = "ready",
    val owner: String = "",
    val owner_uid: String = "",
    val video_asset: String? = null,
    val video_url: String = "",
    val gallery: List<String> = emptyList(),
    val created_at: Long = 0,
)
