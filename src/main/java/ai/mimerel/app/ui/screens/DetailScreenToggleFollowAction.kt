package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Character
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback; every call passes the same captured preferences, character, scope and
 * both states to toggleFollow.
 */
private class DetailScreenToggleFollowAction(
    private val preferences: SharedPreferences,
    private val character: Character,
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val otherState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = toggleFollow(preferences, character, scope, state, otherState)

}

internal fun toggleFollow(preferences: SharedPreferences, character: Character, scope: CoroutineScope,
                          state: MutableState<*>, otherState: MutableState<*>): Any? = TODO("Main screen, home tab and character detail")
