/*
 * Serializable account reply with ids, profile, membership tier, expiry and shells; every field
 * has a default.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthBindReply(
    val uid: String = "",
    val num_id: Long = 0,
    val email: String = "",
    val name: String = "",
    val member_tier: String = "free",
    val member_expire: Long = 0,
    val shells: Int = 0,
)
