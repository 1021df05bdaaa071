/*
 * Serializable trial reply; every field has a default, so fields absent from decoded input still
 * construct.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TrialReply(
    val uid: String = "",
    val num_id: Long = 0L,
    val nickname: String = "",
    val user_type: String = "trial",
    val msg_count: Int = 0,
    val shells: Int = 0,
)
