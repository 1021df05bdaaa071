// Stand-in for the app's gateway server, which can't be had here: okhttp's MockWebServer on 127.0.0.1
// answering the app's REST endpoints (under api/) and its WebSockets, with its data kept in memory.
// Errors come back as {"detail": "…"} with a 4xx status, as the app reads them. Each area of the app
// registers its routes from its own file (GatewayStandIn.xxxRoutes()).
// Runs alone too: `main()` listens on the app's default address, http://127.0.0.1:8787/.
package ai.mimerel.app.host

import ai.mimerel.app.data.Character
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class GatewayStandIn {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val server = MockWebServer()
    private val routes = CopyOnWriteArrayList<Route>()

    /** Characters by id: the seeded public presets and those created through the app. */
    val characters = ConcurrentHashMap<String, Character>()

    /** Files served back under their path (portraits, uploads, samples, videos): path -> (type, bytes). */
    val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    val posts = CopyOnWriteArrayList<ai.mimerel.app.data.Post>() // community feed, newest first (GatewayCommunity.kt)
    val users = Users()
    val create = CreateState()
    val home = GatewayHome()
    val farm = FarmWorld()
    val settings = SettingsState()
    val wallet = Wallet(users)
    val chat = GatewayChat()

    val url: String get() = server.url("/").toString()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        seed()
        communityRoutes()
        accountRoutes()
        voiceRoutes()
        createRoutes()
        homeRoutes()
        farmRoutes()
        settingsRoutes()
        walletRoutes()
        meRoutes()
        chatRoutes()
    }

    fun start(port: Int = 0): GatewayStandIn = apply { server.start(InetAddress.getByName("127.0.0.1"), port) }
    fun stop() = server.shutdown()

    class Route(val method: String, val pattern: Regex, val names: List<String>, val handle: (Call) -> MockResponse)

    /** One request: path parameters, query, JSON or multipart body, and the caller's identity. */
    inner class Call(val request: RecordedRequest, val params: Map<String, String>) {
        val bytes: ByteArray by lazy { request.body.readByteArray() }
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
        fun <T> body(serializer: KSerializer<T>): T = json.decodeFromString(serializer, bytes.decodeToString())
        val jsonBody: JsonObject get() = json.parseToJsonElement(bytes.decodeToString()).jsonObject
        fun field(name: String): String? = jsonBody[name]?.jsonPrimitive?.content

        /** multipart/form-data parts: name -> (filename or null, bytes). */
        val parts: Map<String, Pair<String?, ByteArray>> by lazy {
            val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=").trim('"')
            val out = LinkedHashMap<String, Pair<String?, ByteArray>>()
            MultipartReader(Buffer().write(bytes), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("name=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
                    val file = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                    out[name] = file to part.body.readByteArray()
                }
            }
            out
        }
        fun text(name: String): String? = parts[name]?.second?.decodeToString()
    }

    /** Registers a route; [path] is relative to the root, with {name} segments, e.g. "api/characters/{id}". */
    fun route(method: String, path: String, handle: (Call) -> MockResponse) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex("/" + path.replace(Regex("\\{\\w+}"), "([^/]+)"))
        routes += Route(method, pattern, names, handle)
    }

    /** Repeated slashes in a path count as one, as common web servers take them. */
    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath?.replace(Regex("/{2,}"), "/") ?: return error(400, "bad request")
        for (r in routes) {
            if (r.method != request.method) continue
            val m = r.pattern.matchEntire(path) ?: continue
            return try {
                r.handle(Call(request, r.names.zip(m.groupValues.drop(1)).toMap()))
            } catch (e: Exception) {
                error(400, e.message ?: "bad request")
            }
        }
        return error(404, "not found")
    }

    inline fun <reified T> ok(value: T): MockResponse = ok(json.encodeToString(serializer<T>(), value))

    fun ok(body: String): MockResponse = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    fun error(status: Int, detail: String): MockResponse = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json")
        .setBody(json.encodeToString(JsonObject.serializer(), JsonObject(mapOf("detail" to kotlinx.serialization.json.JsonPrimitive(detail)))))

    fun file(type: String, bytes: ByteArray): MockResponse =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))

    /** The sign-in stand-in's id token: "sit." + base64url(JSON {"uid","email"}); null when it is not one. */
    fun account(idToken: String?): Pair<String, String>? = try {
        val o = json.parseToJsonElement(String(Base64.getUrlDecoder().decode(idToken!!.removePrefix("sit.")))).jsonObject
        o["uid"]!!.jsonPrimitive.content to o["email"]!!.jsonPrimitive.content
    } catch (_: Exception) { null }

    /** A small solid-colour PNG, served as a portrait or an upload placeholder. */
    fun png(rgb: Int): ByteArray {
        val img = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun seed() {
        listOf(
            Character("preset_azhe", "阿泽", gender = "male", persona = "温柔的大学学长，喜欢篮球和摄影", voice_id = "longanlang_v3"),
            Character("preset_xiaoya", "小雅", gender = "female", persona = "活泼的邻家女孩，爱笑爱聊天", voice_id = "jialan"),
            Character("preset_linxi", "林汐", gender = "female", persona = "安静的插画师，喜欢海边和猫"),
        ).forEachIndexed { i, c ->
            val path = "/files/portraits/${c.id}.png"
            files[path] = "image/png" to png(listOf(0x5B8DEF, 0xF48FB1, 0x81C784)[i])
            characters[c.id] = c.copy(portrait = path, created_at = 1_700_000_000L + i)
        }
        route("GET", "files/{dir}/{name}") { call ->
            files["/files/${call.params["dir"]}/${call.params["name"]}"]?.let { file(it.first, it.second) } ?: error(404, "no such file")
        }
        route("GET", "api/characters") { call ->
            val device = call.query("device_id").orEmpty()
            ok(characters.values.filter { it.owner.isEmpty() || it.owner == device }.sortedBy { it.created_at })
        }
        route("GET", "api/characters/{id}") { call ->
            creationPolled(call.params["id"]!!)
            characters[call.params["id"]]?.let { ok(it) } ?: error(404, "角色不存在")
        }
    }
}

fun main() {
    val gateway = GatewayStandIn().start(8787)
    println("gateway stand-in at ${gateway.url}")
    Thread.currentThread().join()
}
