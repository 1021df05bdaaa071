// Stand-in for the Android-only CompositionLocals of androidx.compose.ui:ui-android (LocalContext, LocalView,
// LocalConfiguration). Compose Desktop (ui-desktop) has none of them, so they are defined here in the same
// package; ComposeHost (androidx.activity.compose) provides the activity, its view and its configuration.
@file:JvmName("AndroidCompositionLocalsStub")
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import android.view.View
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { error("CompositionLocal LocalContext not present") }

val LocalView: ProvidableCompositionLocal<View> =
    staticCompositionLocalOf { error("CompositionLocal LocalView not present") }

val LocalConfiguration: ProvidableCompositionLocal<Configuration> =
    staticCompositionLocalOf { error("CompositionLocal LocalConfiguration not present") }
