/*
 * Packs the login inputs and the success callback into a no-argument function object, so it can be
 * passed anywhere a plain () -> Unit is expected.
 */
package ai.mimerel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LoginScreenAction(
    val context: Context,
    val scope: CoroutineScope,
    val email: MutableState<String>,
    val password: MutableState<String>,
    val onLoggedIn: () -> Unit
) : Function0<Unit> {

    /**
     * Hands over the state holders themselves, not copies of their current text.
     */
    override fun invoke() = runLoginScreenAction(context, scope, email, password, onLoggedIn)
}
