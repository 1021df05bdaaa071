/*
 * Shows a full-screen splash with a pink vertical gradient, a rounded logo, the app title and a
 * tagline, then hands control back through onDone after a fixed two-second wait. The caller owns
 * navigation, and this screen only signals when its time is up.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.R
import ai.mimerel.app.ui.theme.pinkDeep
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onDone: () -> Unit) {
    // Keyed on Unit, the effect starts once when the screen enters composition; if the screen
    // leaves before 2000 ms pass, the coroutine is cancelled and onDone is not called.
    LaunchedEffect(Unit) { delay(2000); onDone() }
    Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFFFFDEEA), Color(0xFFFFB5CD)))), contentAlignment = Alignment.Center) {
        // The Box centres the column including its padding, so 140 dp of bottom padding lifts the
        // visible content about 70 dp above the screen centre.
        Column(modifier = Modifier.padding(bottom = 140.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // Logo clipped to a rounded square
            Image(
                painter = painterResource(R.drawable.splash_logo),
                contentDescription = "幻境密语",
                modifier = Modifier.size(128.dp).clip(RoundedCornerShape(32.dp))
            )
            Spacer(Modifier.height(22.dp))
            Text("幻境密语", color = pinkDeep, fontSize = 34.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(10.dp))
            Text("你的 AI 私人伴侣", color = Color(0xFF4F4F4F), fontSize = 19.sp)
        }
    }
}
