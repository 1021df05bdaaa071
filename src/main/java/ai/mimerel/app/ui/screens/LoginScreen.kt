/*
 * Email login screen: two remembered text states hold the input, and the button action comes from
 * LoginScreenAction. runLoginScreenAction signs in with Firebase and falls back to creating the
 * account. After either succeeds it refreshes AuthStore, runs ProfileSync's post-login pull and
 * then calls onLoggedIn; any failure shows a toast.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.AuthStore
import ai.mimerel.app.data.ProfileSync
import ai.mimerel.app.ui.theme.PrimaryButton
import ai.mimerel.app.ui.theme.creamBg
import ai.mimerel.app.ui.theme.pinkDeep
import ai.mimerel.app.ui.theme.textSub
import ai.mimerel.app.ui.theme.textWarm
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuthException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** 邮箱登录 / 注册：未注册的邮箱自动注册 */
@Composable
fun LoginScreen(onBack: () -> Unit, onLoggedIn: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val colors = OutlinedTextFieldDefaults.colors(focusedTextColor = textWarm, unfocusedTextColor = textWarm, focusedBorderColor = pinkDeep)
    Column(Modifier.fillMaxSize().background(creamBg).statusBarsPadding()) {
        IconButton(onClick = onBack, modifier = Modifier.padding(8.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = textWarm)
        }
        Column(Modifier.padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("登录 / 注册", color = textWarm, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            Text("登录后资料、关注与角色多设备同步，未注册的邮箱将自动注册", color = textSub, fontSize = 13.sp)
            OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                shape = RoundedCornerShape(12.dp), placeholder = { Text("邮箱", color = textSub) }, colors = colors)
            OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                shape = RoundedCornerShape(12.dp), placeholder = { Text("密码（至少 6 位）", color = textSub) },
                visualTransformation = PasswordVisualTransformation(), colors = colors)
            // The click handler is built from the same email and password states the fields edit,
            // so it sees the latest input.
            PrimaryButton(text = "登录", onClick = LoginScreenAction(ctx, scope, email, password, onLoggedIn))
        }
    }
}

/**
 * 登录按钮：emailState 为邮箱、passwordState 为密码。先登录，失败时按同一邮箱注册；邮箱已注册说明是密码错了，
 * 提示登录的失败原因。成功后刷新登录态、做登录后同步（绑定、资料、关注、聊天记录切到 uid），再回调 onLoggedIn。
 */
fun runLoginScreenAction(context: Context, scope: CoroutineScope, emailState: MutableState<String>, passwordState: MutableState<String>,
                         onLoggedIn: () -> Unit) {
    // Only the email is trimmed; the password is sent exactly as typed.
    val email = emailState.value.trim()
    val password = passwordState.value
    // Without a Firebase auth instance the button does nothing, with no toast.
    val auth = AuthStore.auth ?: return
    scope.launch {
        try {
            try {
                // A Firebase failure here leads to a registration attempt with the same email and
                // password; other exceptions go straight to the outer catch.
                auth.signInWithEmailAndPassword(email, password).await()
            } catch (e: FirebaseAuthException) {
                try {
                    auth.createUserWithEmailAndPassword(email, password).await()
                } catch (r: FirebaseAuthException) {
                    // An email that is already in use means the account exists, so the sign-in
                    // error is shown instead of the registration error.
                    throw if (r.errorCode == "ERROR_EMAIL_ALREADY_IN_USE") e else r
                }
            }
            // Login state is refreshed before the profile pull, and onLoggedIn runs only after
            // both finish.
            AuthStore.refresh()
            ProfileSync.pullAfterLogin(context)
            onLoggedIn()
        } catch (e: Exception) {
            // Shows the exception's own message, with a generic retry text when it has none.
            Toast.makeText(context, e.message ?: "登录失败，请重试", Toast.LENGTH_SHORT).show()
        }
    }
}
