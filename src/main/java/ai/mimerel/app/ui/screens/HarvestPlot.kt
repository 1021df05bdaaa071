/*
 * Harvests one plot by passing the token, then the plot info, to requestFarmHarvest and returning
 * its FarmState.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmPlotBody
import ai.mimerel.app.data.FarmPlotInfo
import ai.mimerel.app.data.FarmState

internal suspend fun harvestPlot(info: FarmPlotInfo, token: String): FarmState =
    requestFarmHarvest(token, info)
