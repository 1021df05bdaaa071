/*
 * Harvests one plot by its index and formats remaining grow time as Chinese text.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmPlotBody
import ai.mimerel.app.data.FarmPlotInfo
import ai.mimerel.app.data.FarmState

internal suspend fun requestFarmHarvest(token: String, plot: FarmPlotInfo): FarmState =
    Api.gateway.farmHarvest(FarmPlotBody(token, plot.idx))

/**
 * Examples: 0 gives the mature text, 45 gives 45 seconds, and 3700 gives 1 hour 1 minute; minutes
 * are truncated.
 */
internal fun fmtRemain(s: Long): String = when {
    s <= 0 -> "已成熟"
    s < 60 -> "${s}秒"
    s < 3600 -> "${s / 60}分钟"
    else -> "${s / 3600}小时${(s % 3600) / 60}分"
}
