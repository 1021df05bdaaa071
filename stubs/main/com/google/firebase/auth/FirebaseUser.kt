// Stand-in for Firebase Auth's FirebaseUser, UserInfo, AuthResult and GetTokenResult: a signed-in account of
// the sign-in stand-in (FirebaseAuth.kt, where the id token format is described).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.Base64

interface UserInfo {
    val uid: String
    val email: String?
    val providerId: String
}

class FirebaseUser internal constructor(private val account: AuthAccounts.Account) : UserInfo {
    override val uid: String get() = account.uid
    override val email: String get() = account.email
    override val providerId: String get() = "firebase"

    /** Email and password is the only way in. */
    val providerData: List<UserInfo>
        get() = listOf(object : UserInfo {
            override val uid: String get() = account.email
            override val email: String get() = account.email
            override val providerId: String get() = "password"
        })

    /** The id token of the account as it is now (the gateway may have changed its email). */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val json = JSONObject().put("uid", account.uid).put("email", account.email).toString()
        val token = "sit." + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray(Charsets.UTF_8))
        return Tasks.forResult(GetTokenResult(token))
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)
