/*
 * Keeps the Firebase user, its login provider and membership in Compose state, so UI reading them
 * recomposes on change. init and refresh copy the current user and re-derive the provider; logout
 * clears everything.
 */
package ai.mimerel.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

object AuthStore {
    val enabled = true

    /**
     * Null when getInstance throws, so later calls through auth do nothing and user stays null.
     */
    val auth by lazy { if (enabled) try { FirebaseAuth.getInstance() } catch (_: Exception) { null } else null }

    var user by mutableStateOf<FirebaseUser?>(null)
        private set

    // Provider id of the first non-"firebase" provider, or "" if none
    var loginMethod by mutableStateOf("")
        private set

    var memberTier by mutableStateOf("free")
        private set
    var memberExpire by mutableStateOf(0L)
        private set

    /**
     * Expiry is in seconds: tier "pro" with expire 100 counts only while currentTimeMillis/1000 is
     * below 100.
     */
    val isMember: Boolean
        get() = memberTier != "free" && memberExpire > System.currentTimeMillis() / 1000

    fun setMember(tier: String, expire: Long) {
        memberTier = tier
        memberExpire = expire
    }

    fun init() {
        user = auth?.currentUser
        detectLoginMethod()
    }

    fun refresh() {
        user = auth?.currentUser
        detectLoginMethod()
    }

    private fun detectLoginMethod() {
        val u = user ?: run { loginMethod = ""; return }
        val pd = u.providerData.firstOrNull { it.providerId != "firebase" }
        loginMethod = pd?.providerId ?: ""
    }

    /**
     * Resets membership to the initial defaults.
     */
    fun logout() {
        auth?.signOut()
        user = null
        loginMethod = ""
        memberTier = "free"
        memberExpire = 0L
    }
}
