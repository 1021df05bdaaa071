package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmExchangeShellsBody
import ai.mimerel.app.data.FarmState

/** Exchange owned shells; returns the updated `FarmState`. */
internal suspend fun farmExchangeShells(token: String, shells: Int): FarmState =
    Api.gateway.farmExchangeShells(FarmExchangeShellsBody(id_token = token, shells = shells))
