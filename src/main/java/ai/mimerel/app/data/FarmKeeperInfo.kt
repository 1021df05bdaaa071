package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * Farm keeper metadata
 */
@Serializable
data class FarmKeeperInfo(
    val id: String = "",
    val name: String = "",
    val portrait: String = ""
)
