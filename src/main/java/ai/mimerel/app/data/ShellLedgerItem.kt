/*
 * Serializable ledger row; its defaulted fields let decoding accept missing keys.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ShellLedgerItem(
    val title: String = "",
    val amount: Int = 0,
    val created_at: Long = 0
)
