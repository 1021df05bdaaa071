package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FarmState
import ai.mimerel.app.data.FarmTaskBody

/** Claim one daily task. */
internal suspend fun farmTaskClaim(token: String, key: String): FarmState =
    Api.gateway.farmTaskClaim(FarmTaskBody(id_token = token, task_key = key))
