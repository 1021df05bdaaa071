package ai.mimerel.app.ui.screens

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.FollowsBody
import android.util.Log

internal suspend fun syncFollows(ids: Set<String>) {
    // Failures are only logged, so callers never learn whether the save succeeded.
    try {
        // The first constructor parameter keeps its default value.
        Api.gateway.saveFollows(FollowsBody(ids = ids.toList()))
    } catch (e: Exception) {
        Log.e("DetailScreen", "follows sync failed", e)
    }
}
