/*
 * Asks the gateway once for the current state of a video task and returns the fresh VideoTask;
 * repeating the call is up to the caller.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.VideoTask
import kotlinx.coroutines.CoroutineScope

/** 查询动作：查一次后端视频任务状态。 */
internal class VideoStatusAction(
    private val task: VideoTask,
) : suspend (CoroutineScope) -> VideoTask {
    override suspend fun invoke(scope: CoroutineScope): VideoTask {
        // Only task_id of the given task is sent.
        return Api.gateway.videoStatus(task.task_id)
    }
}
