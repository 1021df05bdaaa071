package ai.mimerel.app.data

import ai.mimerel.app.ui.screens.ChatStore
import android.content.Context
import android.util.Log
import kotlinx.coroutines.tasks.await

/**
 * Login-event server reconciliation:
 *   bind (pendingInvite + id_token) → profile pull → follows pull.
 */
object ProfileSync {
    private const val TAG = "ProfileSync"

    /** Full post-login reconciliation; each step logs its own failure and the next step still runs. */
    suspend fun pullAfterLogin(context: Context) {
        try {
            // With forceRefresh false, Firebase returns the cached token unless it has expired. No
            // signed-in user also yields null here.
            val idToken = AuthStore.user?.getIdToken(false)?.await()?.token
            if (idToken == null) {
                Log.w(TAG, "bind skipped: no id token available")
            } else {
                val r = Api.gateway.bindAccount(
                    AuthBind(
                        id_token = idToken,
                        device_id = Api.deviceId,
                        invite_code = Api.pendingInvite(context),
                    )
                )
                // The invite is cleared only after bindAccount returns, so a failed bind keeps it
                // for the next login.
                Api.savePendingInvite(context, "")
                AuthStore.setMember(r.member_tier, r.member_expire)
                Api.saveShells(context, r.shells)
                // A blank email from the server never overwrites the stored one.
                if (r.email.isNotBlank()) Api.saveAccountEmail(context, r.email)
                if (r.uid.isNotEmpty()) {
                    Api.saveUid(context, r.uid)
                    // The chat store switches only when the server returns a uid; otherwise the
                    // current one stays.
                    ChatStore.switchUser(context, r.uid)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "bind failed — profile/follows may load as guest", e)
        }

        // This still runs when bind failed, and may then load as a guest.
        try {
            val p = Api.gateway.profile(Api.deviceId)
            if (p.nickname.isNotBlank()) Api.saveNickname(context, p.nickname)
            // Unlike nickname and avatar, a blank bio is saved, so clearing it on the server
            // clears it here.
            Api.saveBio(context, p.bio)
            if (p.avatar.isNotBlank()) Api.saveAvatar(context, p.avatar)
        } catch (e: Exception) {
            Log.e(TAG, "profile pull failed", e)
        }

        try {
            val s = Api.gateway.getFollows()
            // Replaces the whole stored set; duplicate ids collapse.
            context.getSharedPreferences("follows", Context.MODE_PRIVATE)
                .edit().putStringSet("ids", s.ids.toSet()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "follows pull failed", e)
        }
    }

    /** Runs the full login reconciliation when signed in; otherwise refreshes the guest trial. */
    suspend fun refresh(context: Context) {
        if (AuthStore.enabled && AuthStore.user != null) {
            pullAfterLogin(context)
            return
        }
        // Free/guest cloud mode: only refresh trial quota / shells — no Firebase bind.
        try {
            val info = Api.gateway.registerTrial(TrialRegisterBody())
            Api.saveUserType(context, info.user_type)
            Api.saveMsgCount(context, info.msg_count)
            Api.saveShells(context, info.shells)
            if (info.uid.isNotEmpty()) Api.saveUid(context, info.uid)
        } catch (e: Exception) {
            Log.e(TAG, "guest trial refresh failed", e)
        }
    }

    /** Local cache cleanup on logout. */
    fun clearOnLogout(context: Context) {
        Api.saveNickname(context, "")
        Api.saveBio(context, "")
        Api.saveAvatar(context, "")
        Api.saveUserType(context, "")
        Api.saveAccountEmail(context, "")
        // Follows of the logged-out account must not survive for the next account.
        context.getSharedPreferences("follows", Context.MODE_PRIVATE).edit().clear().apply()
        context.getSharedPreferences("voice_sel", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
