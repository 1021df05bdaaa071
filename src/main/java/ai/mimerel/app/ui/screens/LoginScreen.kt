package ai.mimerel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
fun LoginScreen(onBack: () -> Unit, onLoggedIn: () -> Unit): Unit = TODO("Me tab, login and account sync")

fun runLoginScreenAction(context: Context, scope: CoroutineScope, state: MutableState<*>, secondState: MutableState<*>,
                         function: () -> Unit): Unit = TODO("Me tab, login and account sync")
