package ai.mimerel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Implements Function0 so it can stand wherever a () -> Unit is expected.
 */
class LoginScreenAction(
    val context: Context,
    val scope: CoroutineScope,
    val state: MutableState<*>,
    val secondState: MutableState<*>,
    val function: () -> Unit
) : Function0<Unit> {

    override fun invoke() = runLoginScreenAction(this.context, this.scope, this.state, this.secondState, this.function)
}
