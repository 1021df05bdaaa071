/*
 * Hands the message-count update to Api.tickMsgCount, passing the given context.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import android.content.Context

/**
 * 累加已发送消息计数。
 */
internal suspend fun tickMessageCount(context: Context) {
    Api.tickMsgCount(context)
}
