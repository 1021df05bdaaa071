package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmSellBody
import ai.mimerel.app.data.FarmState

/** Sell `qty` of a harvested `item`. */
internal suspend fun farmSell(token: String, item: String, qty: Int): FarmState =
    Api.gateway.farmSell(FarmSellBody(id_token = token, item = item, qty = qty))
