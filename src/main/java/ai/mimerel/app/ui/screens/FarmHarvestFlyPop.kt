/*
 * Provides the harvest pop-in animation and maps crop keys to their drawable sprites.
 */
package ai.mimerel.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Suspends until pop reaches 1 over 320 ms, starting from whatever value it currently holds.
 */
internal suspend fun animatePopIn(pop: Animatable<Float, AnimationVector1D>) {
    pop.animateTo(1f, tween(320))
}

/**
 * Any unknown key falls back to the generic growing sprite.
 */
internal fun cropSpriteRes(cropKey: String): Int = when (cropKey) {
    "wheat"    -> ai.mimerel.app.R.drawable.farm_crop_wheat
    "herb"     -> ai.mimerel.app.R.drawable.farm_crop_herb
    "mushroom" -> ai.mimerel.app.R.drawable.farm_crop_mushroom
    "grass"    -> ai.mimerel.app.R.drawable.farm_crop_grass
    "ai_seed"  -> ai.mimerel.app.R.drawable.farm_crop_ai_seed
    else       -> ai.mimerel.app.R.drawable.farm_crop_growing
}
