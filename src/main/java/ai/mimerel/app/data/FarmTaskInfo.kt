/*
 * Serializable task record holding progress toward a target, a claimed flag and reward amounts.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode as empty strings, zero or false.
 */
@Serializable
data class FarmTaskInfo(
    val key: String = "",
    val name: String = "",
    val target: Int = 0,
    val progress: Int = 0,
    val claimed: Boolean = false,
    val reward_exp: Int = 0,
    val reward_item: String = "",
    val reward_qty: Int = 0,
    val reward_coins: Int = 0
)
