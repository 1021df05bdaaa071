package ai.mimerel.app.ui.screens

import androidx.compose.ui.graphics.Color

/** 充值面板可选档位 */
internal data class PayPlan(
    val item: String, val title: String, val price: String, val note: String,
    val badge: String = "", val ca: Color = Color(0xFFFB9DBE), val cb: Color = Color(0xFFF76D9F), val unit: String = "",
)
