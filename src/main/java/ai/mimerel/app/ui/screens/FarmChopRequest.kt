/*
 * Sends a chop action carrying only the token and returns the gateway's FarmState.
 */
package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmChopBody
import ai.mimerel.app.data.FarmState

internal suspend fun requestFarmChop(token: String): FarmState =
    Api.gateway.farmChop(FarmChopBody(token))
