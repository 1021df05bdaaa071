/*
 * Sends nickname and bio to the server, then stores them locally, updates the screen state and
 * leaves edit mode, showing a toast for success or for the error.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.UserProfile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun saveUserProfile(
    nick: String,
    bioText: String,
    ctx: Context,
    nicknameState: MutableState<String>,
    bioState: MutableState<String>,
    editingState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
) {
    try {
        // If this call throws, nothing below runs, so the local copies and state keep their old
        // values and editing stays on.
        Api.gateway.saveProfile(UserProfile(nick, bioText, device_id = Api.deviceId))
        Api.saveNickname(ctx, nick)
        Api.saveBio(ctx, bioText)
        nicknameState.value = nick; bioState.value = bioText
        editingState.value = false
        Toast.makeText(ctx, "资料已保存", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(ctx, "保存失败：${e.message ?: "网络异常"}", Toast.LENGTH_LONG).show()
    }
    // Cleared after success and after a caught failure.
    savingState.value = false
}
