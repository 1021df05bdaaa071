/*
 * Holds the callbacks and Compose state that the Me tab's column works with, and provides helpers
 * that change that state. The refresh and save helpers both raise a boolean flag straight away.
 * Each then starts a coroutine in the given scope for the suspending work. Small extension
 * functions read and write the flag and selected-character states.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Character
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 个人中心（“我” tab）的列内容。
 */
internal class MeScreenColumnContent(
    private val scrollState: ScrollState,
    private val scope: CoroutineScope,
    private val onRefreshCharacters: suspend () -> Unit,
    private val onSettings: () -> Unit,
    private val onLogin: () -> Unit,
    private val onPay: () -> Unit,
    private val editingState: MutableState<Boolean>,
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val avatarUrlState: MutableState<String?>,
    private val nicknameState: MutableState<String>,
    private val bioState: MutableState<String>,
    private val defaultNick: String,
    private val context: Context,
    private val savingState: MutableState<Boolean>,
    private val shellsState: MutableState<Int>,
    private val onBuyShell: () -> Unit,
    private val onTransfer: () -> Unit,
    private val onOrders: () -> Unit,
    private val onEarnings: () -> Unit,
    private val onLedger: () -> Unit,
    private val onInvite: () -> Unit,
    private val characters: List<Character>,
    private val followsVersionState: MutableState<Int>,
    private val onOpenCharacter: (Character) -> Unit,
    private val mine: List<Character>,
    private val onCreate: () -> Unit,
) {
    companion object {
        /** 刷新角色列表：置刷新标记后在协程里拉取 */
        private fun refreshCharacters(
            scope: CoroutineScope,
            refreshing: MutableState<Boolean>,
            onRefreshCharacters: suspend () -> Unit,
            followsVersion: MutableState<Int>,
        ) {
            // Raised before the launch so the UI can show refreshing at once; only the coroutine's
            // finally block lowers it again.
            refreshing.writeFlag(true)
            scope.launch {
                try {
                    onRefreshCharacters()
                } finally {
                    // Sits in finally, so the version is bumped and the flag cleared even if the
                    // refresh throws or the coroutine is cancelled; for example, version 3 becomes
                    // 4 after each attempt.
                    followsVersion.value = followsVersion.value + 1
                    refreshing.writeFlag(false)
                }
            }
        }

        /** 保存个人资料：昵称为空时用默认昵称 */
        internal fun saveProfile(
            scope: CoroutineScope,
            savingState: MutableState<Boolean>,
            nicknameState: MutableState<String>,
            defaultNick: String,
            bioState: MutableState<String>,
            context: Context,
            editingState: MutableState<Boolean>,
        ) {
            // Nothing in this function clears the flag; savingState is handed on to
            // saveUserProfile instead.
            savingState.writeFlag(true)
            // A whitespace-only nickname such as "   " trims to empty and is replaced by
            // defaultNick, while the bio is only trimmed and may stay empty.
            val nick = nicknameState.value.trim().ifEmpty { defaultNick }
            val bio = bioState.value.trim()
            // The trimmed values are fixed before the launch, so the coroutine saves the text as
            // it stood at the call.
            scope.launch {
                saveUserProfile(nick, bio, context, nicknameState, bioState, editingState, savingState)
            }
        }

        private fun MutableState<Character?>.selectedCharacter(): Character? = value

        private fun MutableState<Boolean>.readFlag(): Boolean = value

        private fun MutableState<Boolean>.writeFlag(flag: Boolean) {
            value = flag
        }

        private fun selectCharacter(character: Character, state: MutableState<Character?>) {
            state.writeCharacter(character)
        }

        /**
         * Also accepts null, which clears the selection.
         */
        private fun MutableState<Character?>.writeCharacter(character: Character?) {
            value = character
        }
    }
}
