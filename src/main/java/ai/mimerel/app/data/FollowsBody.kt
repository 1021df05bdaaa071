/*
 * Serializable device id, taken from Api.deviceId when not passed, plus an id list that is empty
 * by default.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable data class FollowsBody(val device_id: String = Api.deviceId,
    val ids: List<String> = emptyList())
