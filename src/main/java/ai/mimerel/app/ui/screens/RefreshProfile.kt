/*
 * Pulls the profile through ProfileSync, copies the cached Api fields into the screen states and
 * reloads characters, and clears the refreshing flag whatever happens.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.ProfileSync

import android.content.Context

import androidx.compose.runtime.MutableState

/** 从服务端拉取资料并刷新页面状态 */
internal suspend fun refreshProfile(
    ctx: Context,
    onRefreshCharacters: suspend () -> Unit,
    defaultNick: String,
    nicknameState: MutableState<String>,
    bioState: MutableState<String>,
    avatarUrlState: MutableState<String>,
    shellsState: MutableState<Int>,
    followsVersionState: MutableState<Int>,
    refreshingState: MutableState<Boolean>,
) {
    try {
        ProfileSync.refresh(ctx)
        // An empty server nickname falls back to defaultNick.
        nicknameState.value = Api.nickname.ifEmpty { defaultNick }
        bioState.value = Api.bio
        avatarUrlState.value = Api.avatar
        // 刷贝壳 + 触发关注数重绘
        shellsState.value = Api.shells
        // Bumping this counter makes readers of the follow count redraw, even though no follow
        // data is held here.
        followsVersionState.value = followsVersionState.value + 1
        // 重新加载角色
        onRefreshCharacters()
    } catch (_: Exception) {} // 拉取失败不提示
    finally { refreshingState.value = false }
}
