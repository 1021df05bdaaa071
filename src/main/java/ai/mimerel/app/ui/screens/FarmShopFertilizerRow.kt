/*
 * Renders the fertilizer entry of the farm shop as content for a row. It shows an icon, a name
 * with a description, and a button that passes the item id "fertilizer" with a count of 1 to the
 * caller's purchase callback.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.R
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

/** 商店里的“肥料”行：价格 5 金币/份。 */
@Composable
internal fun RowScope.ShopFertilizerRow(busy: Boolean, coins: Long, onBuySeed: (String, Int) -> Unit) {
    Image(
        painter = painterResource(R.drawable.farm_item_fertilizer),
        contentDescription = null,
        modifier = Modifier.size(34.dp),
    )
    Spacer(Modifier.width(10.dp))
    // weight(1f) gives the text column whatever width the icon, gap and button leave, which pushes
    // the button to the row's end.
    Column(Modifier.weight(1f)) {
        Text("肥料", color = farmPanelText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text(
            "施肥后收获产量+50%，管家会自动使用",
            color = farmPanelTextSub, fontSize = 11.sp,
        )
    }
    // The price 5 appears in both the label and the enable check, so a change needs both. With 4
    // coins the button is disabled, and busy disables it at any balance.
    FarmSheetButton("🪙5", Color(0xFF6FB57E), !busy && coins >= 5L) {
        onBuySeed("fertilizer", 1)
    }
}
