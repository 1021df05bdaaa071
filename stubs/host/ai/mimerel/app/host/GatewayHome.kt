// Stand-in for the gateway's main-screen and character-detail endpoints: the update check (api/app/latest)
// with the offered package served as a file, the care text (api/care), and the intimacy that call time raises
// (POST api/intimacy/call, GET api/intimacy).
package ai.mimerel.app.host

import ai.mimerel.app.data.AppVersionInfo
import ai.mimerel.app.data.CareReply
import ai.mimerel.app.data.IntimacyInfo
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class GatewayHome {
    /** What api/app/latest answers; by default the installed build (158), so the app offers no update. */
    @Volatile var latest = AppVersionInfo("2.1.96", 158)

    /** Call seconds per (account uid, "" for a guest; character id). */
    val callSeconds = ConcurrentHashMap<Pair<String, String>, Int>()
}

private val levels = listOf(0 to "相识", 10 to "熟悉", 50 to "好友", 150 to "知己", 400 to "挚爱")

/** One point per 6 s of calls; the level is the highest threshold reached. */
private fun intimacyOf(seconds: Int): IntimacyInfo {
    val score = seconds / 6
    val i = levels.indexOfLast { score >= it.first }
    val cur = levels[i].first
    val next = levels.getOrNull(i + 1)?.first
    return IntimacyInfo(score, levels[i].second, cur, next, if (next == null) 1.0 else (score - cur).toDouble() / (next - cur))
}

/** Offers build [code] as the latest: its package (a small zip naming the version) is served under files/app/. */
fun GatewayStandIn.offerUpdate(code: Int, name: String, force: Boolean, note: String = "") {
    val path = "/files/app/mimerel-$code.apk"
    val bytes = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("version.txt")); it.write("$name ($code)".toByteArray()) }
    }.toByteArray()
    files[path] = "application/vnd.android.package-archive" to bytes
    home.latest = AppVersionInfo(name, code, url.trimEnd('/') + path, note, force)
}

fun GatewayStandIn.homeRoutes() {
    route("GET", "api/app/latest") { ok(home.latest) }

    // The care text grows from the character's persona: its last clause is how TA thinks of the user.
    route("POST", "api/care") { call ->
        if (call.field("device_id").isNullOrBlank()) return@route error(400, "缺少 device_id")
        val c = characters[call.field("character_id").orEmpty()] ?: return@route error(404, "角色不存在")
        val trait = c.persona.split('，', ',', '。').map { it.trim() }.lastOrNull { it.isNotEmpty() }
        ok(CareReply(c.id, if (trait == null) "我是${c.name}，刚刚突然想起你了～今天过得怎么样？"
                           else "${trait}的我刚刚又想起你了～今天过得怎么样？"))
    }

    fun who(token: String?): String? = if (token.isNullOrEmpty()) "" else account(token)?.first
    route("GET", "api/intimacy") { call ->
        val id = call.query("character_id").orEmpty()
        if (!characters.containsKey(id)) return@route error(404, "角色不存在")
        val uid = who(call.query("id_token")) ?: return@route error(401, "登录凭证无效")
        ok(intimacyOf(home.callSeconds[uid to id] ?: 0))
    }
    route("POST", "api/intimacy/call") { call ->
        val id = call.field("character_id").orEmpty()
        val seconds = call.field("seconds")?.toIntOrNull() ?: 0
        if (!characters.containsKey(id)) return@route error(404, "角色不存在")
        if (seconds <= 0) return@route error(400, "通话时长无效")
        val uid = who(call.field("id_token")) ?: return@route error(401, "登录凭证无效")
        ok(intimacyOf(home.callSeconds.merge(uid to id, seconds, Int::plus)!!))
    }
}
