package dev.telsalio.account

/**
 * A top-up pack: how many hours it adds, its price in USD, and which payment methods
 * (crypto, card) are enabled for it.
 */
data class TopupPack(
    val id: Int,
    val hours: Int,
    val priceUsd: String,
    val isCryptoOn: Boolean,
    val isCardOn: Boolean,
)
