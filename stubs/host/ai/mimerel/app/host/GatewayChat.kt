// Stand-in for the gateway's text chat (POST api/chat/stream, a ChatRequest in): no language model, the reply
// is made from the character and the user's words, with an "(action)" part in front as a model writes one, and
// streamed back as chunked plain text, a few bytes at a time. Trial devices share the talk quota
// (users.trialLimit over the device's msgCount): past it, 403 {"detail":"trial_limit"}. A test may have the next
// reply's connection drop halfway (chat.dropNext).
package ai.mimerel.app.host

import ai.mimerel.app.data.Character
import ai.mimerel.app.data.ChatRequest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import java.util.concurrent.TimeUnit

class GatewayChat {
    /** The next reply's connection drops halfway through its body, as a network does. */
    @Volatile var dropNext = false
}

fun GatewayStandIn.chatRoutes() {
    route("POST", "api/chat/stream") { call ->
        val req = call.body(ChatRequest.serializer())
        val c = characters[req.character_id] ?: return@route error(404, "角色不存在")
        val words = req.text.trim()
        if (words.isEmpty() || req.device_id.isBlank()) return@route error(400, "缺少内容")
        if (users.isTrial(req.device_id)) users.device(req.device_id).let { d ->
            synchronized(d) {
                if (d.msgCount >= users.trialLimit) return@route error(403, "trial_limit")
                d.msgCount++
            }
        }
        MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8")
            .setChunkedBody(chatReply(c, words), 6).throttleBody(16, 50, TimeUnit.MILLISECONDS)
            .apply { if (chat.dropNext) { chat.dropNext = false; socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY } }
    }
}

/** The character's answer: an action in brackets, the user's words taken up, then a line from its persona. */
private fun chatReply(c: Character, words: String): String {
    val said = words.trimEnd('。', '！', '？', '!', '?', '.', '~')
    val asked = words.endsWith('？') || words.endsWith('?')
    val trait = c.persona.split('，', ',', '。').firstOrNull { it.isNotBlank() }
    return (if (asked) "（歪头想了想）你问「$said」呀，" else "（笑着看向你）你说「$said」，我记下啦。") +
        (if (trait != null) "我是${c.name}，$trait，" else "我是${c.name}，") + "还想听你多说说～"
}
