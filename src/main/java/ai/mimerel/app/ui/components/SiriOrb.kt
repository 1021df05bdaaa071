/*
 * Draws an animated voice orb on a Canvas whose size, glow, outline wobble and colour dots grow
 * with a smoothed amplitude. A coroutine keeps advancing a shared time value, faster when louder,
 * and every draw reads that time to place the wobbling outline, orbiting dots and ripple. Layers
 * are painted in order: aura, liquid body, additive colour dots, highlight, then a ripple ring
 * only while activity is high enough.
 */
package ai.mimerel.app.ui.components

import ai.mimerel.app.ui.theme.pinkPrimary
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** 动态语音球：多色彩圆点在液态球体中旋转。 */
@Composable
fun SiriOrb(
    amplitude: Float,   // 0..1，实时响应声音大小
    color: Color = pinkPrimary,
    modifier: Modifier = Modifier,
) {
    // Input is clamped to 0..1 and eased over 150 ms, so sudden level jumps do not make the orb
    // jerk.
    val amp by animateFloatAsState(
        targetValue = amplitude.coerceIn(0f, 1f),
        animationSpec = tween(150),
        label = "orb-amp",
    )
    // The Canvas reads time.value while drawing, so each increment below triggers a redraw.
    val time = remember { mutableStateOf(0f) }
    LaunchedEffect(Unit) {
        var lastFrame = System.nanoTime()
        while (true) {
            delay(16)
            val now = System.nanoTime()
            // Each step is capped at 0.05 s, so a 200 ms stall advances the animation by only 0.05
            // s instead of jumping.
            val dt = ((now - lastFrame) / 1_000_000_000f).coerceAtMost(0.05f)
            lastFrame = now
            // Animation speed scales with amplitude: at amp 0, time advances 0.5 per second, and
            // at amp 1 it advances 2.1 per second.
            time.value += dt * (0.5f + amp * 1.6f)
        }
    }

    // The square root lifts quiet input, so amp 0.25 already gives activity 0.5.
    val activity = sqrt(amp)
    Canvas(modifier) {
        val baseR = size.minDimension / 2f
        val center = Offset(size.width / 2f, size.height / 2f)
        val breathing = (sin(time.value * 1.3f) * 0.5f + 0.5f) * 0.025f
        // The body radius ranges from 0.3·baseR when silent up to 0.46·baseR, plus up to
        // 0.025·baseR of breathing.
        val r = baseR * (0.3f + activity * 0.16f + breathing)
        // The aura radius grows from 0.5·baseR to 0.92·baseR.
        val auraR = baseR * (0.5f + activity * 0.42f)

        // 外层柔光
        drawCircle(
            brush = Brush.radialGradient(
                listOf(
                    color.copy(alpha = 0.16f + 0.34f * activity),
                    Color.Transparent,
                ),
                center = center, radius = auraR,
            ),
            radius = auraR, center = center,
        )

        // 液化轮廓球体：多角形路径，轮廓轻微波动
        val points = 72
        val path = Path()
        // The range is inclusive, giving 73 points; the last sits at angle 2π, on top of the
        // first, so the outline meets itself.
        for (i in 0..points) {
            val angle = (i.toFloat() / points) * 2f * Math.PI.toFloat()
            // Two sine lobes with 3 and 5 bumps use weights that sum to 1, so the radius varies by
            // at most ±(0.03 + 0.13·activity), which is ±16% at full activity.
            val noise = (
                sin(angle * 3f + time.value * 2.1f) * 0.6f +
                sin(angle * 5f - time.value * 1.7f) * 0.4f
            ) * (0.03f + activity * 0.13f)
            val radius = r * (1f + noise)
            val sx = center.x + radius * cos(angle)
            val sy = center.y + radius * sin(angle)
            if (i == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
        }
        path.close()
        // The gradient centre is shifted up and left, so the body looks lit from that side.
        drawPath(
            path = path,
            brush = Brush.radialGradient(
                listOf(
                    Color.White.copy(alpha = 0.9f),
                    color.copy(alpha = 0.85f),
                    color.copy(alpha = 0.55f),
                ),
                center = center - Offset(r * 0.18f, r * 0.22f),
                radius = r * 1.25f,
            ),
        )

        // 蓝/紫/粉渐变点在球体表面缓慢流动
        val dots = listOf(
            Triple(Color(0xFF4FC3F7), 0.9f, 0f),
            Triple(Color(0xFF9B5CFF), -0.6f, 2.1f),
            Triple(Color(0xFFFF3D7F), 0.45f, 4.2f),
        )
        dots.forEach { (dotColor, speed, phase) ->
            val angle = time.value * speed + phase
            // Dots orbit between 0.08·r and 0.52·r from the centre.
            val distance = r * (0.3f + sin(time.value * 0.8f + phase) * 0.22f)
            val pos = center + Offset(
                distance * cos(angle),
                distance * sin(angle),
            )
            val dotR = r * (0.42f + 0.26f * activity + sin(time.value * 1.5f + phase * 2f) * 0.06f)
            // Plus blending adds the dot colours together where they overlap.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                        dotColor.copy(alpha = 0.4f + 0.45f * activity),
                        dotColor.copy(alpha = 0.1f),
                        Color.Transparent,
                    ),
                    center = pos, radius = dotR,
                ),
                radius = dotR, center = pos, blendMode = BlendMode.Plus,
            )
        }

        // 高光
        val highlight = center - Offset(r * 0.3f, r * 0.35f)
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color.White.copy(alpha = 0.35f), Color.Transparent),
                center = highlight, radius = r * 0.5f,
            ),
            radius = r * 0.5f, center = highlight, blendMode = BlendMode.Plus,
        )

        // 说话时扩散 ripple
        if (activity > 0.12f) {
            // The ring expands over one cycle every 1/0.7 ≈ 1.43 time units, then restarts.
            val ripple = (time.value * 0.7f) % 1f
            val fade = 1f - ripple
            // The ring grows from 1.1·r to 2.0·r, and its stroke thins from 6 to 2 px as it fades.
            drawCircle(
                color = color.copy(alpha = 0.35f * fade * activity),
                radius = r * (1.1f + ripple * 0.9f),
                center = center,
                style = Stroke(width = 2f + fade * 4f),
            )
        }
    }
}
