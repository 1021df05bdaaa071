/*
 * Holds process-wide picture-in-picture call flags as Compose state, so readers recompose when
 * they change.
 */
package ai.mimerel.app.rtc

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 通话画中画状态 */
object CallPip {
    @Volatile var handoff = false
    var callActive by mutableStateOf(false)   // 当前是否在通话
    var inPip by mutableStateOf(false)        // 是否处于画中画模式
}
