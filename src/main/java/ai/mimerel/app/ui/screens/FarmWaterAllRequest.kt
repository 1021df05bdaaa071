package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmChopBody
import ai.mimerel.app.data.FarmState

/**
 * Sends a water-all action carrying only the token and returns the gateway's FarmState.
 */
internal suspend fun requestFarmWaterAll(token: String): FarmState =
    Api.gateway.farmWaterAll(FarmChopBody(token))
