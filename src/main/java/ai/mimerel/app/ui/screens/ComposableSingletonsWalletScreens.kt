package ai.mimerel.app.ui.screens

import ai.mimerel.app.ui.theme.textWarm
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Same back icon as the video screen; its contentDescription is the label screen readers announce
 * for it.
 */
object `ComposableSingletons$WalletScreensKt` {
    // Back arrow icon
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = textWarm
        )
    }
}
