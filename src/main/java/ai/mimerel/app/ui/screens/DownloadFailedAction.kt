/*
 * Suspend callback run when a download fails; it only writes the Compose states the caller passed
 * in, so UI reading them updates.
 */
package ai.mimerel.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 下载失败回调：结束忙碌状态，并显示失败状态文字。 */
internal class DownloadFailedAction(
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; busy is cleared first, then the retry message is set.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = false; status.value = "下载失败，请重试"
    }
}
