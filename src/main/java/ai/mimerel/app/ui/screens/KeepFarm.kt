package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmKeeperBody
import ai.mimerel.app.data.FarmState

/**
 * Returns the farm state sent back by the gateway; s goes before id in the body.
 */
internal suspend fun keepFarm(id: String, s: String): FarmState {
    return Api.gateway.farmKeeper(FarmKeeperBody(s, id))
}
