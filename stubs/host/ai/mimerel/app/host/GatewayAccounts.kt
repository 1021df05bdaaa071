// Stand-in for the gateway's account side: trial registration per device, account binding from the
// sign-in stand-in's id tokens, logout, profiles with avatar uploads, and follows. Kept in memory per
// GatewayStandIn (its `users`). A device bound to an account shares that account's profile, follows and
// shells; an unbound device is a trial device, whose talk messages count against `trialLimit`.
package ai.mimerel.app.host

import ai.mimerel.app.data.AuthBindReply
import ai.mimerel.app.data.AvatarReply
import ai.mimerel.app.data.FollowsReply
import ai.mimerel.app.data.TrialReply
import ai.mimerel.app.data.UserProfile
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class Users {
    /** One device: its trial record and the account it is bound to (null while a guest). */
    class Device(val id: String, val numId: Long) {
        @Volatile var msgCount = 0
        @Volatile var shells = 0
        @Volatile var boundUid: String? = null
    }

    /** One account of the sign-in stand-in, known here once a device bound it. Tier "free" unless paid. */
    class Account(val uid: String, val numId: Long, @Volatile var email: String) {
        @Volatile var memberTier = "free"
        @Volatile var memberExpire = 0L
        @Volatile var shells = 0
    }

    val devices = ConcurrentHashMap<String, Device>()
    val accounts = ConcurrentHashMap<String, Account>()
    /** Profiles and follows by owner: the bound account's uid, else the device id. */
    val profiles = ConcurrentHashMap<String, UserProfile>()
    val follows = ConcurrentHashMap<String, List<String>>()
    private val numIds = AtomicLong(100001)

    /** Talk messages a trial device may send; past it the talk socket answers trial_limit. */
    @Volatile var trialLimit = 20

    fun device(id: String): Device = devices.computeIfAbsent(id) { Device(it, numIds.getAndIncrement()) }
    fun owner(deviceId: String): String = devices[deviceId]?.boundUid ?: deviceId
    fun isTrial(deviceId: String): Boolean = device(deviceId).boundUid == null

    /** Binds a device to an account; a new account takes over the guest's profile, follows and shells. */
    fun bind(deviceId: String, uid: String, email: String): Account {
        val dev = device(deviceId)
        val acc = accounts.computeIfAbsent(uid) { u ->
            Account(u, numIds.getAndIncrement(), email).also { a ->
                a.shells = dev.shells
                profiles[deviceId]?.let { profiles[u] = it }
                follows[deviceId]?.let { follows[u] = it }
            }
        }
        acc.email = email
        dev.boundUid = uid
        return acc
    }

    fun profile(deviceId: String): UserProfile =
        profiles[owner(deviceId)]?.copy(device_id = deviceId) ?: UserProfile(device_id = deviceId)
}

/** A field the request must carry (JSON body, else query), or 400. */
fun GatewayStandIn.Call.need(name: String): String =
    (if (bytes.isNotEmpty()) field(name) else query(name))?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("缺少 $name")

fun GatewayStandIn.accountRoutes() {
    route("POST", "api/trial/register") { call ->
        val d = users.device(call.need("device_id"))
        val nick = users.profiles[d.id]?.nickname?.ifBlank { null } ?: "游客${d.numId}"
        ok(TrialReply("guest_${d.numId}", d.numId, nick, "trial", d.msgCount, d.shells))
    }
    route("POST", "api/auth/bind") { call ->
        val (uid, email) = account(call.field("id_token")) ?: return@route error(401, "登录凭证无效")
        val deviceId = call.need("device_id")
        val a = users.bind(deviceId, uid, email)
        wallet.invited(a, call.field("invite_code"))
        ok(AuthBindReply(a.uid, a.numId, a.email, users.profile(deviceId).nickname, a.memberTier, a.memberExpire, a.shells))
    }
    route("POST", "api/auth/logout") { call ->
        users.device(call.need("device_id")).boundUid = null
        ok("""{"ok":true}""")
    }
    route("GET", "api/profile") { call -> ok(users.profile(call.need("device_id"))) }
    route("POST", "api/profile") { call ->
        val deviceId = call.need("device_id")
        val old = users.profile(deviceId)
        // A save without an avatar keeps the uploaded one
        val p = UserProfile(call.field("nickname") ?: old.nickname, call.field("bio") ?: old.bio,
            call.field("avatar")?.ifBlank { null } ?: old.avatar, deviceId)
        users.profiles[users.owner(deviceId)] = p
        ok(p)
    }
    route("POST", "api/profile/avatar") { call ->
        val deviceId = call.text("device_id")?.takeIf { it.isNotBlank() } ?: return@route error(400, "缺少 device_id")
        val (name, bytes) = call.parts["file"]?.takeIf { it.second.isNotEmpty() } ?: return@route error(400, "缺少图片")
        val ext = name?.substringAfterLast('.', "jpg")?.lowercase() ?: "jpg"
        val path = "/files/avatars/${users.device(deviceId).numId}_${files.size}.$ext"
        files[path] = (if (ext == "png") "image/png" else "image/jpeg") to bytes
        users.profiles[users.owner(deviceId)] = users.profile(deviceId).copy(avatar = path)
        ok(AvatarReply(path))
    }
    route("GET", "api/follows") { call -> ok(FollowsReply(users.follows[users.owner(call.need("device_id"))].orEmpty())) }
    route("POST", "api/follows") { call ->
        val deviceId = call.need("device_id")
        val ids = call.jsonBody["ids"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty().distinct()
        users.follows[users.owner(deviceId)] = ids
        ok(FollowsReply(ids))
    }
}
