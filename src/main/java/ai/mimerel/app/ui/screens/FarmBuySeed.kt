package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmBuySeedBody
import ai.mimerel.app.data.FarmState

/** Buy `qty` of a `seedId` seed pack. */
internal suspend fun farmBuySeed(token: String, seedId: String, qty: Int): FarmState =
    Api.gateway.farmBuySeed(FarmBuySeedBody(id_token = token, seed_id = seedId, qty = qty))
