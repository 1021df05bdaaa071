package ai.mimerel.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.sin

/**
 * "Flowing" animated wash. A vertical gradient base is drawn first, then three
 * soft radial washes drift over it on an 11s linear loop.
 *
 * Pure Compose Canvas (1 infinite transition + Canvas + drawScope).
 */
@Composable
fun FlowingGradient(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "flow")
    // t climbs linearly from 0 to 1 over 11 s and then restarts at 0, so every motion below is
    // driven by this one clock.
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 11_000, easing = LinearEasing),
        ),
        label = "t",
    )

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // One loop of t is one full turn in radians, so sin(phase) comes back to its starting
        // value when t restarts.
        val phase = t * 2f * PI.toFloat()

        // Base wash — light pink at top → deeper pink at bottom.
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color(0xFFFFB9CF), Color(0xFFFF8FB6)),
            ),
            topLeft = Offset.Zero,
            size = size,
        )

        // Three soft radial washes drifting on independent phases, each fading
        // from its colour at the given alpha to fully transparent at the edge.
        data class Wash(val color: Color, val alpha: Float, val phOffset: Float)
        // Offsets about 2.1 rad apart put the three washes roughly a third of a cycle out of step
        // with each other.
        val washes = listOf(
            Wash(Color(0xFFE40D63), 0.55f, 0f),
            Wash(Color(0xFFC2338F), 0.50f, 2.1f),
            Wash(Color(0xFF8A2FBE), 0.42f, 4.2f),
        )

        for (wash in washes) {
            // The centre stays inside the canvas. cx moves over 0.08w to 0.92w, and cy moves over
            // 0.12h to 0.88h.
            val cx = w * (0.5f + 0.42f * sin(phase + wash.phOffset))
            val cy = h * (0.5f + 0.38f * sin(phase * 1.31f + wash.phOffset * 1.7f))
            // Radius pulses with its own slower phase.
            val r = w * (0.55f + 0.15f * sin(phase * 0.7f + wash.phOffset))

            // The brush radius matches the circle radius, so alpha reaches 0 exactly at the
            // circle's edge and no hard rim shows. The drawn radius is 0.30w to 0.525w.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(wash.color.copy(alpha = wash.alpha), wash.color.copy(alpha = 0f)),
                    center = Offset(cx, cy),
                    radius = r * 0.75f,
                ),
                radius = r * 0.75f,
                center = Offset(cx, cy),
            )
        }
    }
}
