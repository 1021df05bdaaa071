/*
 * Queries the gateway for the newest release, storing it in update when it is newer and has a URL,
 * and otherwise setting checkMsg.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AppVersionInfo
import androidx.compose.runtime.MutableState

internal suspend fun checkForUpdate(
    update: MutableState<AppVersionInfo?>,
    checkMsg: MutableState<String>,
    checking: MutableState<Boolean>,
) {
    try {
        val info = Api.gateway.appLatest()
        // 158 is the version code of this build
        if (info.version_code > 158 && info.url.isNotBlank())
            update.value = info
        else checkMsg.value = "已是最新版本 v2.1.96"
    } catch (e: Exception) { checkMsg.value = "检查失败，请稍后重试" }
    // Runs after both success and any caught Exception.
    checking.value = false
}
