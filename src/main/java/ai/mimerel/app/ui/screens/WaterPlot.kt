/*
 * Waters one plot by putting the token and the plot's idx in a FarmPlotBody and returning the
 * gateway's FarmState.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmPlotBody
import ai.mimerel.app.data.FarmPlotInfo
import ai.mimerel.app.data.FarmState

internal suspend fun waterPlot(info: FarmPlotInfo, token: String): FarmState =
    Api.gateway.farmWater(FarmPlotBody(token, info.idx))
