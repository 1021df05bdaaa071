package ai.mimerel.app.ui.screens

/** 支付渠道 */
internal data class PayChannel(val id: String, val title: String, val note: String, val ready: Boolean)
