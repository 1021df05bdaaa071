package ai.mimerel.app.data

import kotlinx.serialization.Serializable

/**
 * Farm merchant info
 */
@Serializable
data class FarmMerchantInfo(
    val buy_item: String = "",
    val buy_price: Int = 0,
    val discount_seed: String = "",
    val discount_price: Int = 0
)
