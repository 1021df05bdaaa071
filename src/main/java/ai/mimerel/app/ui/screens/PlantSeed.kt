/*
 * Plants seedId in one plot by sending the token, the plot's idx and seedId, in that order, and
 * returning the gateway's FarmState.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmPlantBody
import ai.mimerel.app.data.FarmPlotInfo
import ai.mimerel.app.data.FarmState

internal suspend fun plantSeed(
    info: FarmPlotInfo,
    seedId: String,
    token: String,
): FarmState = Api.gateway.farmPlant(FarmPlantBody(token, info.idx, seedId))
