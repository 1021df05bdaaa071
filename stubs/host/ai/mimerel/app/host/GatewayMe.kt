// Stand-in for the gateway's fans of the me tab: the other users (accounts or guest devices) whose follows
// hold one of the caller's own characters (made on its device, or under the account it is bound to).
package ai.mimerel.app.host

import ai.mimerel.app.data.FollowsReply

fun GatewayStandIn.meRoutes() {
    route("GET", "api/fans") { call ->
        val deviceId = call.need("device_id")
        val me = users.owner(deviceId)
        val mine = characters.values.filter { it.owner == deviceId || it.owner_uid == me }.map { it.id }.toSet()
        ok(FollowsReply(users.follows.filter { (who, ids) -> who != me && ids.any { it in mine } }.keys.sorted()))
    }
}
