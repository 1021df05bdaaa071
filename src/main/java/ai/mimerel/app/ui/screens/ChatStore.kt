/*
 * Keeps each character's chat history, unread count and care messages in Compose snapshot maps, so
 * the UI recomposes when they change. Histories and care messages are also stored as two JSON
 * files per account in the app files dir. init must run first: it records the files dir, then
 * either switches to the logged-in uid or attaches the unsuffixed global files. Each mutator edits
 * the in-memory lists and then rewrites the whole file through save or saveCares. The export
 * functions turn histories into plain text in the cache dir and hand it to the system share sheet
 * through a FileProvider URI.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Character

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.FileProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** 单例：把角色的聊天记录在内存中持有，并持久化到文件 */
object ChatStore {
    // 每个角色的聊天记录（按 character.id 存）
    val histories: SnapshotStateMap<String, SnapshotStateList<UiMsg>> = mutableStateMapOf()
    // 角色的未读数：按 character.id 累计
    val unread: SnapshotStateMap<String, Int> = mutableStateMapOf()

    // 角色的主动关怀消息（按 character.id 存）
    // 单独持有一份，与聊天分开存
    val cares: SnapshotStateMap<String, SnapshotStateList<CareMsg>> = mutableStateMapOf()

    // "农事新消息"虚拟会话 id（非真实角色）
    const val FARM_NEWS_ID = "@farm_news"

    // 切账号时会变；持久化按账号分文件存
    var currentUid: String = ""
        /**
         * Only switchUser assigns this; it starts empty.
         */
        private set

    /**
     * Set by init or switchUser; once it is non-null, later init calls return immediately.
     */
    private var dir: File? = null
    /**
     * While this is null, load and save do nothing, so nothing is persisted before init or
     * switchUser.
     */
    private var file: File? = null
    private var careFile: File? = null

    // 圆括号包住的动作描写，半角 () 与全角 （） 都识别
    private val ACT_RE = Regex("[（(][^（）()]*[）)]")

    /** 挂到当前账号的消息文件/关怀文件 */
    fun init(context: Context) {
        // Makes init run once per process; later account changes must go through switchUser.
        if (dir != null) return
        dir = context.filesDir
        // With no uid, the global files are read directly and memory is not cleared first.
        if (Api.uid.isNotEmpty()) switchUser(context, Api.uid) else {
            file = File(context.filesDir, "chat_history.json")
            careFile = File(context.filesDir, "care_history.json")
            load()
        }
    }

    /** 切换到指定账号：清内存 → 挂该账号的聊天记录文件 → 若账号专属文件不存在，
     *  把旧的全局文件搬过来 */
    fun switchUser(context: Context, uid: String) {
        // Takes the dir from the context when init has not set it, so switchUser can be called
        // first.
        val base = dir ?: context.filesDir.also { dir = it }
        // The file check lets the very first call with uid "" still attach and load files, even
        // though currentUid already equals "".
        if (uid == currentUid && file != null) return
        currentUid = uid
        // Clearing before load keeps the previous account's chats, unread counts and cares from
        // mixing into this one.
        histories.clear(); unread.clear(); cares.clear()

        // Example: uid "42" gives chat_history_42.json and care_history_42.json; an empty uid
        // gives the _guest files.
        val suffix = uid.ifEmpty { "guest" }
        val chatF = File(base, "chat_history_$suffix.json")
        val careF = File(base, "care_history_$suffix.json")
        // 旧的全局文件搬到当前账号名下（只在当前账号专属文件不存在时搬，防覆盖）
        migrateLegacy(File(base, "chat_history.json"), chatF)
        migrateLegacy(File(base, "care_history.json"), careF)
        file = chatF; careFile = careF
        load()
    }

    private fun migrateLegacy(legacy: File, target: File) {
        if (!legacy.exists() || target.exists()) return
        // A false result from renameTo is ignored, so a failed move leaves the target missing and
        // load finds nothing.
        try { legacy.renameTo(target) } catch (_: Exception) {}
    }

    private fun load() {
        val f = file ?: return
        try {
            // A missing or malformed file throws, and the catch leaves histories as is; keys
            // parsed before a bad entry stay loaded.
            val root = JSONObject(f.readText())
            root.keys().forEach { key ->
                val arr = root.getJSONArray(key); val list = mutableStateListOf<UiMsg>()
                for (i in 0 until arr.length()) {
                    val m = arr.getJSONObject(i)
                    // The opt defaults give empty strings and zeros to entries that lack a field.
                    list.add(UiMsg(m.optBoolean("mine"), m.optString("text", ""), m.optString("speaker", ""),
                        m.optString("voice", ""), m.optInt("dur", 0), m.optLong("ts", 0)))
                }
                // Empty arrays are not restored; of() recreates an empty list when it is asked
                // for.
                if (list.isNotEmpty()) histories[key] = list
            }
        } catch (_: Exception) {}
        // The care file is parsed in its own try, so a bad chat file does not block care messages.
        careFile?.let { cf ->
            try {
                val root = JSONObject(cf.readText())
                root.keys().forEach { key ->
                    val arr = root.getJSONArray(key); val list = mutableStateListOf<CareMsg>()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        list.add(CareMsg(o.optLong("ts"), o.optString("text", "")))
                    }
                    if (list.isNotEmpty()) cares[key] = list
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * getOrPut registers the new empty list in histories, so the caller gets an observable list
     * that the next save includes.
     */
    fun of(characterId: String): SnapshotStateList<UiMsg> = histories.getOrPut(characterId) { mutableStateListOf() }

    /**
     * Every append rewrites the entire chat file, not just the new message.
     */
    fun append(characterId: String, msg: UiMsg) { of(characterId).add(msg); save() }

    /** 收下主动关怀：作为一条普通消息入当前聊天 + 进关怀记录 + 未读+1 */
    @Synchronized
    fun pushCare(characterId: String, text: String) {
        // 关怀作为一条普通消息入当前聊天历史，未读 +1
        of(characterId).add(UiMsg(false, text))
        // Example: no entry gives 1, and the next care gives 2.
        unread[characterId] = (unread[characterId] ?: 0) + 1
        save()
        // 进关怀记录
        cares.getOrPut(characterId) { mutableStateListOf() }.add(CareMsg(System.currentTimeMillis(), text))
        saveCares()
    }

    /** 农事新消息播报：作为 @farm_news 会话里一条对方消息入库 + 未读 +1，
     *  不落 careFile */
    fun pushFarmNews(text: String, tsMs: Long = System.currentTimeMillis()) {
        // Uses the caller's timestamp and stores the message under FARM_NEWS_ID in histories, so
        // save persists it like a chat.
        of(FARM_NEWS_ID).add(UiMsg(false, text, ts = tsMs))
        unread[FARM_NEWS_ID] = (unread[FARM_NEWS_ID] ?: 0) + 1
        save()
    }

    /**
     * Synchronized on the ChatStore object, so it shares one lock with save and pushCare.
     */
    @Synchronized
    fun saveCares() {
        val f = careFile ?: return
        try {
            val root = JSONObject()
            // Writes {characterId: [{ts, text}, ...]}, the shape that load reads back.
            cares.forEach { (key, msgs) ->
                val arr = JSONArray(); msgs.forEach { m -> arr.put(JSONObject().put("ts", m.ts).put("text", m.text)) }
                root.put(key, arr)
            }
            // writeText replaces the previous file content completely.
            f.writeText(root.toString())
        } catch (_: Exception) {}
    }

    @Synchronized
    fun save() {
        val f = file ?: return
        try {
            val root = JSONObject()
            // The field names match the opt keys read in load, so a save-then-load round trip
            // keeps every field.
            histories.forEach { (key, msgs) ->
                val arr = JSONArray()
                msgs.forEach { m -> arr.put(JSONObject().put("mine", m.mine).put("text", m.text).put("speaker", m.speaker)
                    .put("voice", m.voice).put("dur", m.dur).put("ts", m.ts)) }
                root.put(key, arr)
            }
            f.writeText(root.toString())
        } catch (_: Exception) {}
    }

    /** 从消息文字里去掉圆括号动作描写，只留对白 */
    fun cleanActs(text: String): String = text.replace(ACT_RE, "").trim()

    /** 删除与某角色的全部聊天记录（连同未读数） */
    fun delete(characterId: String) {
        // Only histories and unread change here; care messages and the care file are left intact.
        histories.remove(characterId); unread.remove(characterId); save()
    }

    /** 清空与某角色的聊天（保留角色本身） */
    fun clear(characterId: String) {
        // Empties the existing list object rather than removing it, so UI holding that list sees
        // it become empty.
        histories[characterId]?.clear(); unread.remove(characterId); save()
    }

    /** 导出全部聊天记录为文本文件，触发系统分享 */
    fun exportAndShare(context: Context, characters: List<Character>) {
        val sb = StringBuilder()
        // Uses the device's default locale for the export timestamps.
        val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val now = dateFmt.format(Date())

        sb.appendLine("幻境密语 · 聊天记录导出")
        sb.appendLine("导出时间：$now")
        sb.appendLine("=".repeat(40))

        // Walks every stored conversation, including FARM_NEWS_ID, and skips empty lists.
        for ((charId, msgs) in histories) {
            if (msgs.isEmpty()) continue
            // Ids with no matching character, such as the farm news id, are shown by their raw id.
            val charName = characters.find { it.id == charId }?.name ?: charId
            sb.appendLine()
            sb.appendLine("── $charName ──")
            for (m in msgs) {
                val who = if (m.mine) "我" else charName
                // A voice-only message with empty text is written as the [语音] placeholder.
                val content = if (m.text.isEmpty() && m.voice.isNotEmpty()) "[语音]" else m.text
                sb.appendLine("[$who] $content")
            }
        }

        // 写入缓存目录
        val cacheDir = context.cacheDir
        // Uses a fixed name, so each full export overwrites the previous one.
        val file = File(cacheDir, "chat_export.txt")
        file.writeText(sb.toString())

        // 通过 FileProvider 分享
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "幻境密语聊天记录")
            // Grants the receiving app read access to the content URI; without it the shared file
            // cannot be opened.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Shows the chooser so the user picks the target app.
        context.startActivity(Intent.createChooser(intent, "分享聊天记录"))
    }

    /** 导出**单个角色**的聊天为文本，走系统分享 */
    fun exportAndShareOne(context: Context, character: Character) {
        val msgs = histories[character.id]
        // Shows a toast and returns when the character has no history or an empty one.
        if (msgs.isNullOrEmpty()) { Toast.makeText(context, "还没有聊天记录", Toast.LENGTH_SHORT).show(); return }
        val sb = StringBuilder()
        val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        sb.appendLine("幻境密语 · 聊天记录导出")
        sb.appendLine("导出时间：${dateFmt.format(Date())}")
        sb.appendLine("=".repeat(40))
        sb.appendLine()
        sb.appendLine("── ${character.name} ──")
        for (m in msgs) {
            val who = if (m.mine) "我" else character.name
            val content = if (m.text.isEmpty() && m.voice.isNotEmpty()) "[语音]" else m.text
            sb.appendLine("[$who] $content")
        }
        // Includes the character id in the file name, so one character's export does not overwrite
        // another's.
        val file = File(context.cacheDir, "chat_export_${character.id}.txt")
        file.writeText(sb.toString())
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "幻境密语聊天记录 · ${character.name}")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "分享聊天记录"))
    }
}
