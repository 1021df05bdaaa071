package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmSellBody
import ai.mimerel.app.data.FarmState

/** Sends the sell request for `item` with `qty = 0`. */
internal suspend fun farmSellAll(token: String, item: String): FarmState =
    Api.gateway.farmSell(FarmSellBody(id_token = token, item = item, qty = 0))
