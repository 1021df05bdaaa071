/*
 * Lays out one plot's detail row: a thumbnail chosen by growth progress, then a text column with a
 * timing line and a progress, fertilizer and yield line. The RowScope receiver provides weight, so
 * the function is called inside a Row.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.FarmCropInfo
import ai.mimerel.app.data.FarmPlotInfo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.FarmInfoRow(plot: FarmPlotInfo, remain: Long, crop: FarmCropInfo?) {
    // 旁边缩略图：3-tier sprite 逻辑
    Image(
        painter = painterResource(
            when {
                // Below 0.35 shows the sprout, below 1.0 the growing sprite, and 1.0 or more the
                // crop's own sprite.
                plot.progress < 0.35 -> ai.mimerel.app.R.drawable.farm_crop_sprout
                plot.progress < 1.0  -> ai.mimerel.app.R.drawable.farm_crop_growing
                else                  -> cropSpriteRes(plot.crop)
            }
        ),
        contentDescription = null,
        modifier = Modifier.size(44.dp),
    )
    Spacer(Modifier.width(12.dp))
    // Weight 1 gives the column the width left after the 44dp image and the 12dp gap.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The mature check wins over watered; remain is only shown when watered_at is above zero.
        val timingStr = when {
            plot.mature -> "已成熟，点击地块即可收获！"
            plot.watered_at > 0 -> "已浇水 · 还需 ${fmtRemain(remain)}"
            else -> "生长中 · 未浇水长得慢"
        }
        Text(
            timingStr,
            color = farmPanelText,
            fontSize = 13.sp, fontWeight = FontWeight.Medium,
        )
        // The suffix is empty when crop info is null.
        val expStr = if (crop != null) " · 产出 ${crop.yield} · 经验 +${crop.exp}" else ""
        // Progress is truncated, so 0.999 shows 99%.
        Text(
            "进度 ${(plot.progress * 100).toInt()}%${if (plot.fertilized) " · 🍀 已施肥·产量+50%" else " · 未施肥"}$expStr",
            color = farmPanelTextSub,
            fontSize = 11.sp,
        )
    }
}
