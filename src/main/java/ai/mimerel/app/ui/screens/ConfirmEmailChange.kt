/*
 * Confirms an email change by sending the user's ID token, the trimmed new email and the entered
 * code to the gateway. On success it stores the returned membership and email, then clears the
 * form. On either outcome the result text and success flag go to rbMsg and rbOk, and rbConfirmBusy
 * is reset afterwards.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.EmailChangeConfirmBody
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.tasks.await

suspend fun confirmEmailChange(
    context: android.content.Context,
    rbEmail: MutableState<String>,
    rbCode: MutableState<String>,
    shownEmail: MutableState<String>,
    rbOk: MutableState<Boolean>,
    rbMsg: MutableState<String>,
    rbCodeSent: MutableState<Boolean>,
    rbConfirmBusy: MutableState<Boolean>
) {
    try {
        // getIdToken(false) reuses a cached token instead of forcing a refresh; a missing user or
        // token lands in the catch with this message.
        val tok = AuthStore.user?.getIdToken(false)?.await()?.token
            ?: throw Exception("获取凭证失败")
        val resp = Api.gateway.emailChangeConfirm(
            EmailChangeConfirmBody(tok, rbEmail.value.trim(), rbCode.value))
        AuthStore.setMember(resp.member_tier, resp.member_expire)
        Api.saveAccountEmail(context, resp.email)
        shownEmail.value = resp.email
        rbOk.value = true
        // Built before rbEmail is cleared on the next line; swapping the order would show an empty
        // address.
        rbMsg.value = "已更换为 " + rbEmail.value.trim()
        rbEmail.value = ""; rbCode.value = ""; rbCodeSent.value = false
    } catch (e: Exception) {
        var msg = e.message ?: ""
        if (e is retrofit2.HttpException) {
            val body = try { e.response()?.errorBody()?.string() } catch (_: Exception) { null }
            // Prefer the server's "detail" field from the JSON error body when present
            val detail = body?.let { Regex("\"detail\":\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
            if (!detail.isNullOrBlank()) msg = detail
        }
        // Cut to 60 characters; an empty message falls back to the generic failure text.
        rbMsg.value = msg.take(60).ifEmpty { "更换失败，请稍后重试" }
        rbOk.value = false
    }
    rbConfirmBusy.value = false
}
