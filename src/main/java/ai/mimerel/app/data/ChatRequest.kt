/*
 * Serializable chat request; history defaults to empty, and device_id reads Api.deviceId each time
 * one is constructed.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable data class ChatRequest(
    val character_id: String,
    val text: String,
    val history: List<ChatMessage> = emptyList(),
    val device_id: String = Api.deviceId,   // ⬅ 前端提供设备ID
)
