/*
 * Requests a verification code for the trimmed new email using the user's ID token. On success it
 * marks the code as sent, sets a cooldown of 60 and reports success. On failure rbMsg gets the
 * server's detail, the exception message or a fallback, and rbSendBusy is cleared either way.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.EmailChangeRequestBody
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.tasks.await

suspend fun sendEmailCode(
    rbEmail: MutableState<String>,
    rbCodeSent: MutableState<Boolean>,
    rbCooldown: MutableState<Int>,
    rbMsg: MutableState<String>,
    rbOk: MutableState<Boolean>,
    rbSendBusy: MutableState<Boolean>
) {
    try {
        val tok = AuthStore.user?.getIdToken(false)?.await()?.token
            ?: throw Exception("获取凭证失败")
        Api.gateway.emailChangeRequest(EmailChangeRequestBody(tok, rbEmail.value.trim()))
        rbCodeSent.value = true
        // Set only on success, so a failed send never starts a cooldown.
        rbCooldown.value = 60
        rbMsg.value = "验证码已发送，请查收邮件"
        rbOk.value = true
    } catch (e: Exception) {
        var msg = e.message ?: ""
        if (e is retrofit2.HttpException) {
            val body = try { e.response()?.errorBody()?.string() } catch (_: Exception) { null }
            // Prefer the server's "detail" field from the JSON error body when present
            val detail = body?.let { Regex("\"detail\":\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
            // A blank or missing detail keeps the exception message instead.
            if (!detail.isNullOrBlank()) msg = detail
        }
        rbMsg.value = msg.take(60).ifEmpty { "发送失败，请稍后重试" }
        rbOk.value = false
    }
    rbSendBusy.value = false
}
