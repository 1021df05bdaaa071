package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.textWarm
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Holds the back icon as one shared lambda, so every caller reuses the same instance instead of
 * building a new one.
 */
object `ComposableSingletons$VideoGenScreenKt` {
    // Back arrow icon
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = textWarm
        )
    }
}
