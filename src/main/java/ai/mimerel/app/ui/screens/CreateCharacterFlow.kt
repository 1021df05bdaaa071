/*
 * Sends the character-creation request from a Compose screen and reports every result through the
 * MutableState holders passed in. The picked image becomes a multipart part, and the form fields
 * are read from the name, gender, voice and persona states at call time. Success goes only through
 * onDone. An error status, a timeout or an exception instead sets error and clears submitting, so
 * callers read those states to leave the submitting view.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Character

import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Uploads the photo, then polls the character every 4 s (at most 90 times)
// until it is ready or has failed.
internal suspend fun awaitCharacterCreation(
    context: android.content.Context,
    uri: Uri,
    onDone: (Character) -> Unit,
    cName: MutableState<String>,
    cGender: MutableState<String>,
    cVoiceId: MutableState<String>,
    cPersona: MutableState<String>,
    elapsedSec: MutableState<Int>,
    stage: MutableState<String>,
    error: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    try {
        val img = uriToFile(context, uri)
        val part = MultipartBody.Part.createFormData(
            "image", img.name, img.asRequestBody("image/*".toMediaTypeOrNull())
        )
        // img.delete() in finally runs whether createCharacter returns or throws, and a throw then
        // reaches the outer catch.
        val ch = try {
            Api.gateway.createCharacter(
                part,
                cName.value.toRequestBody(),
                cGender.value.toRequestBody(),
                cVoiceId.value.toRequestBody(),
                cPersona.value.toRequestBody(),
                Api.deviceId.toRequestBody()
            )
        } finally { img.delete() }  // the upload's cache copy is not needed after it
        // A character that is already ready in the create response skips polling entirely.
        if (ch.status == "ready") {
            onDone(ch)
            return
        }
        // 90 rounds of 4000 ms allow about 360 s of waiting before the timeout message.
        repeat(90) {
            delay(4000)
            // After three rounds elapsedSec reads 12 more than on entry.
            elapsedSec.value += 4
            val latest = Api.gateway.character(ch.id)
            // Any stage other than the two named ones, null included, shows the queued text.
            stage.value = when (latest.stage) {
                "avatar" -> "正在生成口型资产…"
                "ready" -> "完成"
                else -> "排队中…"
            }
            // submitting is cleared on the error, timeout and exception paths, but not before
            // onDone.
            if (latest.status == "ready") {
                onDone(latest)
                return
            }
            if (latest.status == "error") {
                error.value = "创建失败：${latest.stage}"
                submitting.value = false
                return
            }
        }
        error.value = "创建超时，请稍后在“我的”页面查看"
        submitting.value = false
    } catch (e: Exception) {
        // A null exception message appears as the text "null" in this template.
        error.value = "创建失败：${e.message}"
        submitting.value = false
    }
}
