/*
 * Suspend callback for a finished download: it ends the busy state, marks the result saved and
 * sets a success message, all through states owned by the caller.
 */
package ai.mimerel.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 下载成功回调：结束忙碌状态，标记已保存，并更新状态文字。 */
internal class DownloadSavedAction(
    private val busy: MutableState<Boolean>,
    private val saved: MutableState<Boolean>,
    private val status: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope is unused; the three writes run in this order on whichever coroutine invokes
        // it.
        busy.value = false; saved.value = true; status.value = "已保存到手机～下次和 TA 通话就会动起来啦"
    }
}
