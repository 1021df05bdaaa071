package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmBuySeedBody
import ai.mimerel.app.data.FarmState

/** 购买 1 粒种子。 */
internal suspend fun buyFarmSeed(seedId: String, s: String): FarmState {
    // The quantity is always 1, and s goes before seedId in the body.
    return farmBuySeed(s, seedId, 1)
}
