package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmKeeperBody
import ai.mimerel.app.data.FarmState

/**
 * Returns the farm state sent back by the gateway; the token goes before the character id in the body.
 */
internal suspend fun keepFarm(characterId: String, token: String): FarmState {
    return Api.gateway.farmKeeper(FarmKeeperBody(token, characterId))
}
