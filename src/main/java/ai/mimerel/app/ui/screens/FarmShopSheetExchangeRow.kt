/*
 * Lays out one coin-to-shell exchange row inside a caller's Row: an icon, a two-line text column
 * that takes the spare width, and two buttons that pass a shell count to onExchangeShells.
 */
package ai.mimerel.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ShellExchangeRow(
    coins: Long,
    busy: Boolean,
    onExchangeShells: (Int) -> Unit,
) {
    Text("🐚", fontSize = 26.sp)
    Spacer(Modifier.width(10.dp))
    Column(Modifier.weight(1f)) {
        Text("200 金币 = 1 贝壳", color = farmPanelText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text("贝壳可用于语音/形象等高级玩法", color = farmPanelTextSub, fontSize = 11.sp)
    }
    // Enabled only when not busy and coins cover one shell at the 200-coin rate in the label, so
    // 199 coins leaves it disabled.
    FarmSheetButton("兑1", Color(0xFF8A6FD1), !busy && coins >= 200) { onExchangeShells(1) }
    Spacer(Modifier.width(6.dp))
    // Five shells at that rate need 5 × 200 = 1000 coins.
    FarmSheetButton("兑5", Color(0xFF8A6FD1), !busy && coins >= 1000) { onExchangeShells(5) }
}
