package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmChopBody
import ai.mimerel.app.data.FarmState

/**
 * Wraps only the id token in FarmChopBody, with no plot index; returns the gateway's FarmState.
 */
internal suspend fun fertilizeAll(token: String): FarmState =
    Api.gateway.farmFertilizeAll(FarmChopBody(token))
