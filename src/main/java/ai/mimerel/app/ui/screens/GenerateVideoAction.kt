/*
 * Submits one video generation request with prebuilt multipart bodies and returns the task the
 * gateway answers with, whose task_id VideoStatusAction can then query.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.VideoTask
import kotlinx.coroutines.CoroutineScope
import okhttp3.MultipartBody
import okhttp3.RequestBody

/** 生成动作：提交视频生成任务。 */
internal class GenerateVideoAction(
    private val charBody: RequestBody,
    private val promptBody: RequestBody,
    private val imgPart: MultipartBody.Part?,
) : suspend (CoroutineScope) -> VideoTask {
    override suspend fun invoke(scope: CoroutineScope): VideoTask {
        // The image part may be null and is forwarded as is; the bodies are built by the caller
        // and only passed through here.
        return Api.gateway.videoGenerate(charBody, promptBody, imgPart)
    }
}
