/*
 * Renders one crop's seed entry in the farm shop as content for a row. The sprite comes from the
 * crop id, then the seed name and a stats line, then a button priced at the crop's seed price.
 * Tapping the button hands the crop id and a quantity of 1 to the caller's purchase callback.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.FarmCropInfo
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 底部抽屉“商店”里的作物种子行：展示图标、名称、品质/成熟/产量/售价，
 * 以及按种子价格购买一份的按钮。忙碌中或金币不足时按钮不可点。
 */
@Composable
internal fun RowScope.ShopSeedRow(
    crop: FarmCropInfo,
    busy: Boolean,
    coins: Long,
    onBuySeed: (String, Int) -> Unit,
) {
    Image(
        painter = painterResource(cropSpriteRes(crop.id)),
        contentDescription = null,
        modifier = Modifier.size(34.dp),
    )
    Spacer(Modifier.width(10.dp))
    // weight(1f) makes the text column fill the space between the 34dp icon with its 10dp gap and
    // the button.
    Column(Modifier.weight(1f)) {
        Text(
            "${crop.name}种子",
            color = farmPanelText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        // Example: quality "A", mature_m 30, yield 3, sell_price 12 renders "A · 30分钟 · 产出3 ·
        // 售价🪙12".
        Text(
            "${crop.quality} · ${crop.mature_m}分钟 · 产出${crop.yield} · 售价🪙${crop.sell_price}",
            color = farmPanelTextSub,
            fontSize = 11.sp,
        )
    }
    // Exact funds are enough: with 20 coins and seed_price 20 the button is enabled, while 19
    // coins disables it.
    FarmSheetButton("🪙${crop.seed_price}", Color(0xFF6FB57E), !busy && coins >= crop.seed_price) {
        onBuySeed(crop.id, 1)
    }
}
