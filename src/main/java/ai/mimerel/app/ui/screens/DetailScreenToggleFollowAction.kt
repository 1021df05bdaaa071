/*
 * Wraps toggleFollow as a no-argument callback that flips a character's stored follow state,
 * updates the state flags and syncs in a coroutine.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Character
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DetailScreenToggleFollowAction(
    private val preferences: SharedPreferences,
    private val character: Character,
    private val scope: CoroutineScope,
    private val followed: MutableState<Boolean>,
    private val syncing: MutableState<Boolean>,
) : () -> Any? {
    override fun invoke(): Any? = toggleFollow(preferences, character, scope, followed, syncing)

}

/** 关注/取消关注：改写 "follows" 里的 ids，followed 为是否已关注，syncing 为同步中；整组 ids 同步到网关 */
internal fun toggleFollow(preferences: SharedPreferences, character: Character, scope: CoroutineScope,
                          followed: MutableState<Boolean>, syncing: MutableState<Boolean>): Any? {
    val ids = preferences.getStringSet("ids", emptySet())!!.toMutableSet()
    // remove returns false when the id was absent, so the same call both unfollows and follows.
    if (!ids.remove(character.id)) ids.add(character.id)
    preferences.edit().putStringSet("ids", ids).apply()
    followed.value = character.id in ids
    syncing.value = true
    // finally resets syncing even if the job is cancelled; the returned Job is the invoke result.
    return scope.launch { try { syncFollows(ids) } finally { syncing.value = false } }
}
