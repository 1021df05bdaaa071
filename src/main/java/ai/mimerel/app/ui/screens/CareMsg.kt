package ai.mimerel.app.ui.screens

/** 角色的主动关怀消息：ts 为收到时间，text 为消息文案 */
data class CareMsg(val ts: Long, val text: String)
