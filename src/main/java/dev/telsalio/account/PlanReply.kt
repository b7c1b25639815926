package dev.telsalio.account

/** The whole Plan screen state. `canPurchase` false may come with a
 *  `reason`. The account's current standing rides along in `subscription`. */
data class PlanReply(
    val enabled: Boolean,
    val canPurchase: Boolean,
    val reason: String?,
    val priceUsd: String?,
    val periodDays: Int?,
    val assets: List<String>,
    val subscription: BillingSubscription,
    val openOrder: PlanOrder?,
    val tariffs: List<PlanTariff> = emptyList(),
    val trial: PlanTrial = PlanTrial.HIDDEN,
    val card: CardPlan? = null,
    /** Buy-more-hours standing. */
    val topups: PlanTopups = PlanTopups.HIDDEN,
)
