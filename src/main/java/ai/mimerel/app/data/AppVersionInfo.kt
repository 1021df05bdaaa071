package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * 版本检查响应。
 */
@Serializable
data class AppVersionInfo(
    val version_name: String = "",
    val version_code: Int = 0,
    val url: String = "",
    val note: String = "",
    val force: Boolean = false,
)
