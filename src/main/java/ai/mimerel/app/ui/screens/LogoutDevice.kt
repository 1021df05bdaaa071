/*
 * Asks the gateway to log this device out and swallows any exception so that callers can continue.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.LogoutBody

suspend fun logoutDevice() {
    try {
        Api.gateway.logoutDevice(LogoutBody())
    } catch (_: Exception) {
    // 请求失败时忽略，继续本地清理
    }
}
