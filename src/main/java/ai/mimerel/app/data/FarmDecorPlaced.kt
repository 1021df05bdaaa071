package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/** 放置的装饰物。 */
@Serializable
data class FarmDecorPlaced(
    val decor_id: String = "",
    val slot: Int = -1,
    val source: String = "user",
)
