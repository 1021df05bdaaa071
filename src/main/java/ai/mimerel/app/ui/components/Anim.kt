/*
 * Two Compose modifiers that animate through graphicsLayer. pressBounce feeds raw pointer down and
 * up events into its own interaction source and turns the pressed state into a springy scale.
 * enterOnce fades and slides content in the first time a key is seen. It stores keys in a
 * process-wide set, so later compositions start at the final values.
 */
package ai.mimerel.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 按下缩放反馈：按下时缩到 0.93，松开后以 spring 回弹。*/
@Composable
fun Modifier.pressBounce(): Modifier {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A damping ratio of 0.5 is underdamped, so on release the scale overshoots 1f a little before
    // it settles.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.93f else 1f,
        animationSpec = spring(dampingRatio = 0.50f, stiffness = 1500f),
        label = "pressBounce"
    )
    return this.graphicsLayer {
        scaleX = scale; scaleY = scale
    }.pointerInput(source) {
        // Watches the touch in the Initial pass without consuming it, so the clickable after this
        // modifier still gets its tap.
        awaitEachGesture {
            val press = PressInteraction.Press(awaitFirstDown(false, PointerEventPass.Initial).position)
            source.tryEmit(press)
            val up = waitForUpOrCancellation(PointerEventPass.Initial)
            // A null result means the gesture was cancelled rather than lifted, so Cancel is
            // emitted and the pressed state clears.
            source.tryEmit(if (up != null) PressInteraction.Release(press) else PressInteraction.Cancel(press))
        }
    }
}

// 记已经播过进入动画的 key，重组后不再重播
private val playedEnter = mutableSetOf<String>()

/** 进入动画：首次出现 淡入+上浮；已播过的(重组)直接定格，不闪。*/
@Composable
fun Modifier.enterOnce(key: String, delayMs: Long = 0): Modifier {
    // The set is read here during composition, but the key is added only inside the effect. So on
    // first composition the content starts hidden, at alpha 0 and 26 px lower.
    val a = remember { Animatable(if (key in playedEnter) 1f else 0f) }
    val y = remember { Animatable(if (key in playedEnter) 0f else 26f) }
    LaunchedEffect(key) {
        if (!playedEnter.add(key)) return@LaunchedEffect  // 已播过：别重播，避免闪
        if (delayMs > 0) delay(delayMs)
        // The 280 ms fade runs in a child coroutine, so it plays at the same time as the 320 ms
        // slide instead of before it.
        launch { a.animateTo(1f, tween(280)) }
        y.animateTo(0f, tween(320, easing = FastOutSlowInEasing))
    }
    return this.graphicsLayer { alpha = a.value; translationY = y.value }
}
