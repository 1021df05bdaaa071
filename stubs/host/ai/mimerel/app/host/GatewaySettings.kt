// Stand-in for the gateway's account settings: changing the password and the email of an account of the
// sign-in stand-in (com.google.firebase.auth.AuthAccounts). An email change first sends a 6-digit code
// (kept per account in `settings.emailCodes`, where a test reads what "the mail" said; the mail itself is
// printed as `MAIL <address> <code>`) and takes that code back with the same new email.
package ai.mimerel.app.host

import ai.mimerel.app.data.AuthBindReply
import ai.mimerel.app.data.ChangePasswordBody
import ai.mimerel.app.data.ChangePasswordReply
import ai.mimerel.app.data.EmailChangeConfirmBody
import ai.mimerel.app.data.EmailChangeRequestBody
import com.google.firebase.auth.AuthAccounts
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class SettingsState {
    /** Pending email changes by account uid: the new email and the code sent to it. */
    val emailCodes = ConcurrentHashMap<String, Pair<String, String>>()
    val random = SecureRandom()
}

fun GatewayStandIn.settingsRoutes() {
    route("POST", "api/account/password") { call ->
        val body = call.body(ChangePasswordBody.serializer())
        val (uid, _) = account(body.id_token) ?: return@route error(401, "登录凭证无效")
        if (body.new_password.length < 6) return@route error(400, "密码至少 6 位")
        val acc = AuthAccounts.byUid(uid) ?: return@route error(404, "账号不存在")
        acc.password = body.new_password
        ok(ChangePasswordReply(true))
    }
    route("POST", "api/account/email/request") { call ->
        val body = call.body(EmailChangeRequestBody.serializer())
        val (uid, _) = account(body.id_token) ?: return@route error(401, "登录凭证无效")
        val email = body.new_email.trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return@route error(400, "邮箱格式不正确")
        if (AuthAccounts.byEmail(email) != null) return@route error(409, "该邮箱已被使用")
        val code = "%06d".format(settings.random.nextInt(1_000_000))
        settings.emailCodes[uid] = email to code
        println("MAIL $email $code")
        ok("""{"ok":true}""")
    }
    route("POST", "api/account/email/confirm") { call ->
        val body = call.body(EmailChangeConfirmBody.serializer())
        val (uid, _) = account(body.id_token) ?: return@route error(401, "登录凭证无效")
        val email = body.new_email.trim()
        val pending = settings.emailCodes[uid]
        if (pending == null || !pending.first.equals(email, ignoreCase = true)) return@route error(400, "请先获取验证码")
        if (pending.second != body.code) return@route error(400, "验证码错误")
        val acc = AuthAccounts.byUid(uid) ?: return@route error(404, "账号不存在")
        if (AuthAccounts.byEmail(email) != null) return@route error(409, "该邮箱已被使用")
        settings.emailCodes.remove(uid)
        acc.email = email
        val a = users.accounts[uid]?.also { it.email = email }
        ok(if (a == null) AuthBindReply(uid, email = email)
           else AuthBindReply(a.uid, a.numId, email, users.profiles[uid]?.nickname.orEmpty(), a.memberTier, a.memberExpire, a.shells))
    }
}
