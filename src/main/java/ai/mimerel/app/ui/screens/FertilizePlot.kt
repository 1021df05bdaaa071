/*
 * Fertilizes one plot by pairing the token with the plot's idx in a FarmPlotBody and returning the
 * gateway's FarmState.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmPlotBody
import ai.mimerel.app.data.FarmPlotInfo
import ai.mimerel.app.data.FarmState

internal suspend fun fertilizePlot(info: FarmPlotInfo, token: String): FarmState =
    Api.gateway.farmFertilize(FarmPlotBody(token, info.idx))
