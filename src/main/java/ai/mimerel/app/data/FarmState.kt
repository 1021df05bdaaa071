/*
 * Holds one decoded snapshot of farm state: server time, day and season, profile, plots, inventory
 * and its cap, placed decor, tasks, crop and decor lists, weather, news, and optional keeper,
 * merchant and event.
 */
package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when a key is absent; keeper, merchant
 * and event then stay null and inv_cap falls back to 200.
 */
@Serializable
data class FarmState(
    val server_now: Long = 0,
    val farm_day: Int = 0,
    val season: Int = 0,
    val season_name: String = "",
    val profile: FarmProfileInfo = FarmProfileInfo(),
    val plots: List<FarmPlotInfo> = emptyList(),
    val inv: List<FarmInvItem> = emptyList(),
    val inv_cap: Int = 200,
    val decor: List<FarmDecorPlaced> = emptyList(),
    val tasks: List<FarmTaskInfo> = emptyList(),
    val crops: List<FarmCropInfo> = emptyList(),
    val decors: List<FarmDecorInfo> = emptyList(),
    val keeper: FarmKeeperInfo? = null,
    val weather: String = "",
    val merchant: FarmMerchantInfo? = null,
    val msg: String = "",
    val news: List<FarmNewsInfo> = emptyList(),
    val event: FarmEventInfo? = null,
    val diary_today: Boolean = false,
)
