/*
 * Draws one farm inventory entry as the body of a caller's Row: an icon chosen by item id, then a
 * text column showing a name with quantity and a one-line hint. Fertilizer gets fixed texts, and
 * every other id is shown as a seed.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.FarmCropInfo
import ai.mimerel.app.data.FarmInvItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class FarmItemRow(
  private val item: FarmInvItem,
  private val cropById: Map<String, FarmCropInfo>,
) {
  /**
   * This is an extension on RowScope, so it can only be called inside a Row, and that scope is
   * what makes Modifier.weight available below.
   */
  @Composable
  fun RowScope.Content() {
    Image(
      painter = painterResource(farmItemImageRes(item.item)),
      contentDescription = null,
      modifier = Modifier.size(34.dp),
    )
    Spacer(Modifier.width(10.dp))
    // weight(1f) gives the text column all the width left after the 34dp icon and the 10dp gap.
    Column(modifier = Modifier.weight(1f)) {
      val label =
        if (item.item == "fertilizer") {
          "肥料"
        } else {
          // An id missing from cropById falls back to the raw id with no seed suffix, so "x" with
          // qty 3 shows "x ×3", while a known crop named "A" shows "A种子 ×3".
          cropById[item.item]?.name?.let { "${it}种子" } ?: item.item
        }
      Text(
        "$label ×${item.qty}",
        color = farmPanelText,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
      )
      Text(
        if (item.item == "fertilizer") "施肥后收获产量+50%" else "点击空地块即可播种",
        color = farmPanelTextSub,
        fontSize = 11.sp,
      )
    }
  }
}
