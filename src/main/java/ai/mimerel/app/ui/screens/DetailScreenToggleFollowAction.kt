package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Character
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Zero-argument callback; every call passes the same captured preferences, character, scope and
 * both states to toggleFollow.
 */
internal class DetailScreenToggleFollowAction(
    private val preferences: SharedPreferences,
    private val character: Character,
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val otherState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = toggleFollow(preferences, character, scope, state, otherState)

}

/** 关注/取消关注：改写 "follows" 里的 ids，state 为是否已关注，otherState 为同步中；整组 ids 同步到网关 */
@Suppress("UNCHECKED_CAST")
internal fun toggleFollow(preferences: SharedPreferences, character: Character, scope: CoroutineScope,
                          state: MutableState<*>, otherState: MutableState<*>): Any? {
    val ids = preferences.getStringSet("ids", emptySet())!!.toMutableSet()
    if (!ids.remove(character.id)) ids.add(character.id)
    preferences.edit().putStringSet("ids", ids).apply()
    (state as MutableState<Boolean>).value = character.id in ids
    val syncing = otherState as MutableState<Boolean>
    syncing.value = true
    return scope.launch { try { syncFollows(ids) } finally { syncing.value = false } }
}
