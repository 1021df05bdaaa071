// Stand-in for the gateway's character creation and video generation: a character created from an upload
// goes queued -> avatar -> ready over its next polls (GET api/characters/{id}), or ends in status "error" when
// the upload is no image; a video task succeeds on its second status poll with a small mp4 built from its
// image and prompt, served under files/videos/, or fails when its image is no image.
package ai.mimerel.app.host

import ai.mimerel.app.data.Character
import ai.mimerel.app.data.VideoTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/** This area's state in one stand-in: polls per created character and per video task, the tasks' inputs. */
class CreateState {
    val ids = AtomicInteger()
    val polls = ConcurrentHashMap<String, Int>()
    val tasks = ConcurrentHashMap<String, Task>()

    class Task(val characterId: String, val prompt: String, val image: ByteArray?, var polls: Int = 0)
}

private fun isImage(bytes: ByteArray?) = bytes != null && ImageIO.read(bytes.inputStream()) != null

fun GatewayStandIn.createRoutes() {
    route("POST", "api/characters") { call ->
        val (file, image) = call.parts["image"] ?: return@route error(400, "请上传照片")
        val name = call.text("name").orEmpty().trim()
        if (name.isEmpty()) return@route error(400, "请输入名字")
        val id = "c${create.ids.incrementAndGet()}_${System.currentTimeMillis()}"
        val ext = file.orEmpty().substringAfterLast('.', "png")
        val path = "/files/uploads/$id.$ext"
        files[path] = "image/${ext.replace("jpg", "jpeg")}" to image
        val gender = call.text("gender") ?: "female"
        val c = Character(id, name, gender = gender, portrait = path,
            persona = call.text("persona").orEmpty().ifBlank { "我是$name，很高兴认识你" },
            voice_id = call.text("voice_id") ?: "female_1", status = "queued", stage = "queued",
            owner = call.text("device_id").orEmpty(), created_at = System.currentTimeMillis() / 1000)
        characters[id] = c
        create.polls[id] = 0
        ok(c)
    }
    route("POST", "api/video/generate") { call ->
        val characterId = call.text("character_id").orEmpty()
        val c = characters[characterId] ?: return@route error(404, "角色不存在")
        // Without an uploaded image the character's portrait is animated.
        val image = call.parts["image"]?.second ?: files[c.portrait]?.second
        val id = "v${create.ids.incrementAndGet()}"
        create.tasks[id] = CreateState.Task(characterId, call.text("prompt").orEmpty(), image)
        ok(VideoTask(id, "queued"))
    }
    route("GET", "api/video/status/{id}") { call ->
        val id = call.params["id"]!!
        val t = create.tasks[id] ?: return@route error(404, "任务不存在")
        t.polls++
        when {
            !isImage(t.image) -> ok(VideoTask(id, "failed"))
            t.polls < 2 -> ok(VideoTask(id, "running"))
            else -> {
                val path = "/files/videos/$id.mp4"
                files.getOrPut(path) { "video/mp4" to mp4(t.image!! + t.prompt.toByteArray()) }
                ok(VideoTask(id, "succeeded", url.trimEnd('/') + path))
            }
        }
    }
}

/** Called on each GET api/characters/{id}: a created character moves one stage further. */
fun GatewayStandIn.creationPolled(id: String) {
    val n = create.polls.computeIfPresent(id) { _, n -> n + 1 } ?: return
    val c = characters[id] ?: return
    characters[id] = when {
        n < 2 -> c
        n == 2 && !isImage(files[c.portrait]?.second) -> c.copy(status = "error", stage = "照片无法识别，请换一张正面人像")
        n == 2 -> c.copy(stage = "avatar")
        else -> c.copy(status = "ready", stage = "ready")
    }.also { if (it.status != "queued") create.polls.remove(id) }
}

/** A minimal ISO media file: an ftyp box and an mdat box holding [data]. */
private fun mp4(data: ByteArray): ByteArray {
    fun box(type: String, body: ByteArray) =
        java.nio.ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
    return box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray()) + box("mdat", data)
}
