/*
 * Renders one farm task in a row: a text column that fills the spare width, showing name, progress
 * and rewards, then a trailing status slot. The slot shows a claimed label, a claim button that
 * passes the task key to onClaim and is disabled while busy, or the clamped progress count.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.FarmTaskInfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.FarmTaskRowContent(
    t: FarmTaskInfo,
    done: Boolean,
    busy: Boolean,
    onClaim: (String) -> Unit,
    rewardName: String,
) {
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(t.name, color = farmPanelText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        // Progress is capped at the target, so progress 12 of target 10 shows 10/10. Coin and item
        // rewards appear only when above zero, so reward_qty 2 adds rewardName×2.
        Text(
            "进度 ${kotlin.math.min(t.progress, t.target)}/${t.target} · 奖励：经验+${t.reward_exp}" +
                (if (t.reward_coins > 0) "、🪙+${t.reward_coins}" else "") +
                (if (t.reward_qty > 0) "、$rewardName×${t.reward_qty}" else ""),
            color = farmPanelTextSub,
            fontSize = 11.sp,
        )
    }
    Spacer(Modifier.width(10.dp))
    // Claimed is checked first, so a claimed task shows no button even when done is true.
    if (t.claimed) {
        Text("已领取", color = farmPanelTextSub, fontSize = 12.sp)
    } else if (done) {
        FarmSheetButton(
            label = "领取",
            color = Color(0xFFF8961E),
            enabled = !busy,
        ) {
            onClaim(t.key)
        }
    } else {
        Text(
            "${kotlin.math.min(t.progress, t.target)}/${t.target}",
            color = farmPanelTextSub,
            fontSize = 12.sp,
        )
    }
}
