/*
 * Draws a full-width, 50 dp tall capsule with bold white text centered in it, sizing and shaping
 * itself on top of whatever modifier the caller passes in.
 */
package ai.mimerel.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 主按钮：粉色渐变胶囊；不可用时变浅粉且不响应点击 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Clip comes before background and clickable, so the fill and the touch ripple both stay
    // inside the rounded shape. A 25 dp corner is half the 50 dp height, which makes the ends full
    // semicircles. When disabled, a gradient of two identical stops gives a flat fill.
    Box(
        modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(25.dp))
            .background(if (enabled) Brush.horizontalGradient(listOf(btnPinkA, btnPinkB)) else Brush.horizontalGradient(listOf(pinkSoft, pinkSoft)))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}
