/*
 * Gets the signed-in user's ID token, keeps one JSON copy of FarmState in app files storage, and
 * turns exceptions into short messages for display; save and load share one Json setup.
 */
package ai.mimerel.app.data

import android.content.Context
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.Json
import retrofit2.HttpException
import java.io.File

/** 农场仓库：鉴权 token、本地缓存与错误文案。 */
object FarmRepo {
    /**
     * Ignoring unknown keys lets a cache file with extra fields still load, and encodeDefaults
     * writes default-valued fields too.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // ---- 鉴权：取当前用户的 Firebase token，无用户或无 token 时为空串 ----
    suspend fun token(): String =
        AuthStore.user?.getIdToken(false)?.await()?.token ?: ""

    // ---- 本地缓存：序列化一份到 filesDir，失败时静默忽略 ----
    private fun cacheFile(ctx: Context) = File(ctx.filesDir, "farm_state.json")
    fun save(ctx: Context, state: FarmState) {
        try { cacheFile(ctx).writeText(json.encodeToString(FarmState.serializer(), state)) } catch (e: Exception) {}
    }
    /**
     * A read or parse failure returns null, the same as a missing file, so callers cannot tell the
     * two apart.
     */
    fun load(ctx: Context): FarmState? = try {
        val f = cacheFile(ctx); if (f.exists()) json.decodeFromString(FarmState.serializer(), f.readText()) else null
    } catch (e: Exception) { null }

    /** 从 Retrofit HttpException 的错误体 {"detail":"…"} 中取出原因；
     *  取不到时给带状态码的兜底文案，其余异常回落到 e.message 或兜底文案。 */
    fun errorText(e: Exception): String {
        if (e is HttpException) {
            val raw = try { e.response()?.errorBody()?.string() } catch (_: Exception) { null }
            // Only a string detail matches; a numeric or nested value falls through to the
            // status-code text.
            val detail = raw?.let { Regex("\"detail\"\\s*:\\s*\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
            if (!detail.isNullOrBlank()) return detail
            return "网络异常(${e.code()})"
        }
        return e.message ?: "网络异常"
    }

}
