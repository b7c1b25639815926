/*
 * Gathers the billing screen's state into one immutable value. Plan, card and top-up purchases
 * each keep a separate open-order field.
 */
package dev.telsalio.account

/**
 * Every field from trial onward has a default, so callers may leave them out; trial then starts as
 * HIDDEN.
 */
data class BillingUiState(
    val access: PurchaseAccess,
    val offers: List<BillingOffer>,
    val openOrder: OpenOrder?,
    val isBusy: Boolean,
    val isWaitingForPayment: Boolean,
    val activeUntilMillis: Long?,
    val wasJustExtended: Boolean,
    val problem: BillingProblem?,
    val payUrlToOpen: String?,
    val trial: PlanTrial = PlanTrial.HIDDEN,
    val isTrialStarting: Boolean = false,
    val trialProblem: TrialProblem? = null,
    val card: CardOffer? = null,
    val cardOrder: OpenOrder? = null,
    val topups: TopupOffer? = null,
    val topupOrder: OpenOrder? = null,
    val wasJustToppedUp: Boolean = false,
    val isWaitingForTopup: Boolean = false,
)
