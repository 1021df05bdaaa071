/*
 * Lays out one warehouse entry inside a caller's Row: an image picked by item id, a text column
 * with crop name, held quantity and unit price, and two sell buttons. The buttons only hand an
 * item id and an amount to onSell, and the caller controls busy.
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

@Composable
internal fun RowScope.WarehouseItemRow(
    itemId: String,
    qty: Int,
    crop: FarmCropInfo,
    busy: Boolean,
    onSell: (String, Int) -> Unit,
) {
    Image(
        painterResource(farmItemImageRes(itemId)),
        contentDescription = null,
        modifier = Modifier.size(34.dp),
    )
    Spacer(Modifier.width(10.dp))
    Column(Modifier.weight(1f)) {
        // The count comes from qty, while crop supplies only the name and the sell price.
        Text("${crop.name} ×$qty", color = farmPanelText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text("单价 🪙${crop.sell_price}", color = farmPanelTextSub, fontSize = 11.sp)
    }
    FarmSheetButton("卖1", Color(0xFFF8961E), !busy) { onSell(itemId, 1) }
    Spacer(Modifier.width(6.dp))
    // Sells the whole stack by passing the qty this row was drawn with. Like the sell-one button,
    // it is gated only by busy.
    FarmSheetButton("全卖", Color(0xFFE0663A), !busy) { onSell(itemId, qty) }
}
