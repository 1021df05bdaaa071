/*
 * Sends an ID token and the new password to the gateway, reports the result through pwOk and
 * pwMsg, and clears both password fields on success.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.ChangePasswordBody
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.tasks.await

internal suspend fun changePassword(
    newPassword: MutableState<String>,
    pwOk: MutableState<Boolean>,
    pwMsg: MutableState<String>,
    confirmPassword: MutableState<String>,
    pwBusy: MutableState<Boolean>,
) {
    try {
        val u = AuthStore.user ?: throw Exception("未登录")
        // Passing false avoids forcing a token refresh, and a missing token is treated as not
        // logged in.
        val idToken = u.getIdToken(false)?.await()?.token ?: throw Exception("未登录")
        Api.gateway.changePassword(ChangePasswordBody(idToken, newPassword.value))
        pwOk.value = true; pwMsg.value = "密码已修改，下次用新密码登录"
        newPassword.value = ""; confirmPassword.value = ""
    } catch (e: Exception) { pwOk.value = false; pwMsg.value = e.message?.take(60) ?: "修改失败" }
    // Cleared after either outcome.
    pwBusy.value = false
}
