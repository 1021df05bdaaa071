/*
 * Serializable record of invite counts and rewards; each field has a default, so keys missing from
 * decoded input do not fail.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InviteInfo(
    val uid: String = "",
    val num_id: Long = 0,
    val shells: Int = 0,
    val invite_count: Int = 0,
    val reward_inviter: Int = 0,
    val reward_invitee: Int = 0,
    val reward_total: Int = 0,
    val inviter_num_id: Long = 0,
)
