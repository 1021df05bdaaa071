/*
 * Submits the chosen option key for a pending farm event to the gateway and returns the farm state
 * it sends back.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmEventChooseBody
import ai.mimerel.app.data.FarmEventInfo
import ai.mimerel.app.data.FarmState

/** 提交事件选择。 */
internal suspend fun chooseFarmEvent(pendingEvent: FarmEventInfo, key: String, token: String): FarmState {
    return Api.gateway.farmEventChoose(FarmEventChooseBody(token, pendingEvent.id, key))
}
