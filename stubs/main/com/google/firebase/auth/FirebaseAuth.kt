// Stand-in for Firebase Auth's FirebaseAuth (firebase-auth is an AAR on Google's Maven only): plain email and
// password sign-in against accounts kept in memory (AuthAccounts, shared by the whole JVM, so the gateway
// stand-in can change an account's password or email later). Tasks come back already complete.
//
// Id token format (FirebaseUser.getIdToken): "sit." + base64url without padding of the UTF-8 JSON
// {"uid":"<uid>","email":"<email>"}, e.g. "sit.eyJ1aWQiOiJ1MSIsImVtYWlsIjoiYUBiLmMifQ". A gateway stand-in
// decodes it on its own: strip "sit.", Base64.getUrlDecoder().decode(rest), parse the JSON.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = AuthAccounts.byEmail(email)
        if (account == null || account.password != password) {
            return Tasks.forException(FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "邮箱或密码错误"))
        }
        return signedIn(account)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (!email.trim().contains('@')) return Tasks.forException(FirebaseAuthException("ERROR_INVALID_EMAIL", "邮箱格式不正确"))
        if (password.length < 6) return Tasks.forException(FirebaseAuthException("ERROR_WEAK_PASSWORD", "密码至少 6 位"))
        val account = AuthAccounts.create(email, password)
            ?: return Tasks.forException(FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "该邮箱已注册"))
        return signedIn(account)
    }

    private fun signedIn(account: AuthAccounts.Account): Task<AuthResult> {
        val user = FirebaseUser(account)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

/** The stand-in's account book (not part of Firebase's API): email -> password and uid, in memory. */
object AuthAccounts {
    class Account internal constructor(val uid: String, email: String, password: String) {
        @Volatile var email: String = email
        @Volatile var password: String = password
    }

    private val accounts = ArrayList<Account>()

    fun byEmail(email: String): Account? = synchronized(accounts) {
        accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }
    }

    fun byUid(uid: String): Account? = synchronized(accounts) { accounts.firstOrNull { it.uid == uid } }

    /** A new account, or null when the email is taken. */
    fun create(email: String, password: String): Account? = synchronized(accounts) {
        if (byEmail(email) != null) return null
        Account(UUID.randomUUID().toString().replace("-", "").take(28), email.trim(), password).also { accounts += it }
    }

    /** Forgets every account and signs out (between tests). */
    fun clear() {
        synchronized(accounts) { accounts.clear() }
        FirebaseAuth.getInstance().signOut()
    }
}

/** Why a sign-in or sign-up failed: [message] is short and readable, [errorCode] as Firebase names it. */
class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)
