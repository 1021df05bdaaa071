package ai.mimerel.app.ui.components

import ai.mimerel.app.ui.theme.gradLilacBottom
import ai.mimerel.app.ui.theme.gradLilacMid
import ai.mimerel.app.ui.theme.gradLilacTop
import ai.mimerel.app.ui.theme.gradMixBottom
import ai.mimerel.app.ui.theme.gradMixMid
import ai.mimerel.app.ui.theme.gradMixTop
import ai.mimerel.app.ui.theme.gradPinkBottom
import ai.mimerel.app.ui.theme.gradPinkMid
import ai.mimerel.app.ui.theme.gradPinkTop
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

/**
 * "Mosaic" wash — a solid block filled with a vertical three-stop gradient.
 * The variant (taken modulo 4) picks the palette: 1 is lilac, 3 is mix and
 * everything else is pink.
 */
@Composable
fun MosaicGradient(
    modifier: Modifier = Modifier,
    variant: Int = 0,
) {
    // mod keeps negative variants non-negative. For example, -3 maps to 1 (lilac), where % would
    // give -3 and fall through to pink.
    val (top, mid, bottom) = when (variant.mod(4)) {
        1 -> Triple(gradLilacTop, gradLilacMid, gradLilacBottom)
        3 -> Triple(gradMixTop, gradMixMid, gradMixBottom)
        else -> Triple(gradPinkTop, gradPinkMid, gradPinkBottom)
    }
    // With no children, the Box takes its size only from the modifier and the incoming
    // constraints.
    Box(
        modifier = modifier.background(
            Brush.verticalGradient(
                colors = listOf(top, mid, bottom),
            ),
        ),
    )
}
