/*
 * Account data in which email, subscription and usage are required, while tariff, monthly percent,
 * trial and reset time default to null.
 */
package dev.telsalio.account

data class MeReply(
    val email: String,
    val subscription: SubscriptionInfo,
    val usage: UsageInfo,
    val tariff: AccountTariff? = null,
    val monthUsedPercent: Int? = null,
    val trial: MeTrial? = null,
    val monthResetsAt: String? = null,
)
