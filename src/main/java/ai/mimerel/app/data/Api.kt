/*
 * Holds app-wide gateway state: a device id and account cache in the SharedPreferences file "api",
 * one shared OkHttp client, and the Retrofit Gateway built from the stored or resource base URL.
 * init must run first, since prefs, appContext and gateway are lateinit and throw if read earlier.
 * Profile saving, character creation and video tasks are handed to helpers in the screens package.
 * chatStream only builds a request, which the caller executes.
 */
package ai.mimerel.app.data

import ai.mimerel.app.R
import ai.mimerel.app.ui.screens.GenerateVideoAction
import ai.mimerel.app.ui.screens.MeScreenColumnContent
import ai.mimerel.app.ui.screens.VideoStatusAction
import ai.mimerel.app.ui.screens.awaitCharacterCreation
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

/** 网关入口：设备 ID、账号缓存（SharedPreferences "api"）、HTTP 客户端与 Retrofit 接口。 */
object Api {
    /**
     * Set once in init, and every getter and save below goes through it, so any of them called
     * before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var appContext: Context
    /**
     * A random UUID is made on the first init and stored under device_id, so later launches reuse
     * the same value.
     */
    var deviceId: String = ""
        private set
    // 网关地址是设置项：prefs 里的 gateway_url，缺省取字符串资源 gateway_url
    var gatewayUrl: String = ""
        private set
    val talkUrl: String get() = gatewayUrl.replaceFirst("http", "ws") + "ws/talk"
    val asrUrl: String get() = gatewayUrl.replaceFirst("http", "ws") + "ws/asr"
    /**
     * One client for the app; the 20-second ping interval makes OkHttp ping its web socket
     * connections, and ChatDetailScreen derives a longer-read copy from it.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS).build()
    lateinit var gateway: Gateway
        private set
    /**
     * ignoreUnknownKeys lets replies carry fields the data classes lack. encodeDefaults keeps
     * fields left at their defaults, such as LogoutBody.device_id, in request bodies.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("api", Context.MODE_PRIVATE)
        appContext = context.applicationContext
        deviceId = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
        // Read only here, so a later change to the stored gateway_url reaches gateway, the socket
        // URLs and chatStream only after init runs again. Retrofit rejects a base URL without a
        // trailing slash.
        gatewayUrl = prefs.getString("gateway_url", null) ?: context.getString(R.string.gateway_url)
        gateway = Retrofit.Builder().baseUrl(gatewayUrl).client(http)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build().create(Gateway::class.java)
    }

    /**
     * Missing keys read as an empty string, so the string getters below never return null.
     */
    private fun str(key: String) = prefs.getString(key, "") ?: ""
    private fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()

    val uid get() = str("uid")
    val nickname get() = str("nickname")
    val bio get() = str("bio")
    val avatar get() = str("avatar")
    val shells get() = prefs.getInt("shells", 0)
    val accountEmail get() = str("account_email")
    val llmProvider get() = str("llm_provider")
    val llmBaseUrl get() = str("llm_base_url")
    val llmModel get() = str("llm_model")
    val llmApiKey get() = str("llm_api_key")
    // 聊天背景：ChatBgSolids 的下标
    val chatBg get() = prefs.getInt("chat_bg", 0)

    /** 注册登录过的完整用户（登录成功时记为 "full"，退出时清空）。 */
    fun isRegistered() = str("user_type") == "full"

    fun saveUserType(context: Context, type: String) = put("user_type", type)
    fun saveMsgCount(context: Context, count: Int) = prefs.edit().putInt("msg_count", count).apply()
    /**
     * Read, add one, write: a stored 4 becomes 5, and with no key yet it stores 1.
     */
    fun tickMsgCount(context: Context) = saveMsgCount(context, prefs.getInt("msg_count", 0) + 1)
    fun saveShells(context: Context, shells: Int) = prefs.edit().putInt("shells", shells).apply()
    fun saveUid(context: Context, uid: String) = put("uid", uid)
    fun saveNickname(context: Context, nickname: String) = put("nickname", nickname)
    fun saveBio(context: Context, bio: String) = put("bio", bio)
    fun saveAvatar(context: Context, avatar: String) = put("avatar", avatar)
    fun saveAccountEmail(context: Context, email: String) = put("account_email", email)
    fun saveChatBg(context: Context, index: Int) = prefs.edit().putInt("chat_bg", index).apply()
    fun pendingInvite(context: Context) = str("pending_invite")
    fun savePendingInvite(context: Context, code: String) = put("pending_invite", code)

    // 保存昵称与简介：在主线程协程里交给网关，成功后写缓存并提示（流程在 saveUserProfile）
    fun saveProfile(context: Context, nickname: String, bio: String) =
        MeScreenColumnContent.saveProfile(MainScope(), mutableStateOf(true), mutableStateOf(nickname), nickname,
            mutableStateOf(bio), context, mutableStateOf(true))

    /**
     * Each omitted argument defaults to the value already stored, so saveLlm(ctx, "x") changes
     * only the provider and rewrites the other three keys as they were.
     */
    fun saveLlm(context: Context, provider: String, baseUrl: String = str("llm_base_url"), model: String = str("llm_model"),
                apiKey: String = str("llm_api_key")) {
        prefs.edit().putString("llm_provider", provider).putString("llm_base_url", baseUrl).putString("llm_model", model)
            .putString("llm_api_key", apiKey).apply()
    }

    // 上传照片并轮询到就绪（流程在 awaitCharacterCreation）：阶段文字交给 onProgress，失败时抛出它的错误文字
    suspend fun createCharacter(file: File, name: String, gender: String, voiceId: String, persona: String,
                                onProgress: (String) -> Unit): Character {
        var created: Character? = null
        // A MutableState whose setter also passes every assigned value to onProgress, so each
        // stage text the helper writes is reported at once.
        val stage = object : MutableState<String> {
            override var value = ""
                set(v) { field = v; onProgress(v) }
            override fun component1() = value
            override fun component2(): (String) -> Unit = { value = it }
        }
        val error = mutableStateOf("")
        awaitCharacterCreation(appContext, Uri.fromFile(file), { created = it }, mutableStateOf(name), mutableStateOf(gender),
            mutableStateOf(voiceId), mutableStateOf(persona), mutableStateOf(0), stage, error, mutableStateOf(true))
        // created stays null unless the success callback ran; the thrown message is whatever the
        // helper left in error, possibly empty.
        return created ?: throw Exception(error.value)
    }

    // 文字聊天：POST api/chat/stream，回复以分块纯文本流回（由调用方的长读超时客户端读取）
    fun chatStream(body: ChatRequest): Request = Request.Builder().url(gatewayUrl + "api/chat/stream")
        .post(json.encodeToString(ChatRequest.serializer(), body).toRequestBody("application/json".toMediaType())).build()

    /**
     * The GenerateVideoAction instance runs as the coroutineScope block and its result is
     * returned; fetchVideoTask does the same with VideoStatusAction.
     */
    suspend fun createVideoTask(characterId: RequestBody, prompt: RequestBody, image: MultipartBody.Part?): VideoTask =
        coroutineScope(GenerateVideoAction(characterId, prompt, image))

    suspend fun fetchVideoTask(task: VideoTask): VideoTask = coroutineScope(VideoStatusAction(task))
}
