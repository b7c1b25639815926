/*
 * Value pairing one tariff id with whether it renews automatically.
 */
package dev.telsalio.account

data class CardSubscription(val tariffId: Int, val autoRenew: Boolean)
