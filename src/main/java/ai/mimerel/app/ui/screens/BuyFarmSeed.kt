package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.FarmState

/** 购买 1 粒种子。 */
internal suspend fun buyFarmSeed(seedId: String, token: String): FarmState {
    // The quantity is always 1, and token goes before seedId in the body.
    return farmBuySeed(token, seedId, 1)
}
