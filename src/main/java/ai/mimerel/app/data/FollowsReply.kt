/*
 * Serializable list of ids; if the ids field is missing, it decodes as an empty list.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable data class FollowsReply(val ids: List<String> = emptyList())
