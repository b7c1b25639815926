package dev.telsalio.account

import kotlinx.coroutines.flow.StateFlow

/** Everything the billing UI needs: the flow state plus the actions it can request. */
interface BillingController {
    /**
     * Actions return Unit, so callers observe every outcome through this flow. Several actions
     * have empty default bodies, so an implementation that does not override them ignores the
     * call.
     */
    val state: StateFlow<BillingUiState>

    /** Read the plan and offers — start of billing. */
    fun refresh()

    /** Buy or extend the plan for the chosen offer. */
    fun purchase(tariffId: Int?)

    /** Buy the chosen plan by card. */
    fun purchaseByCard(
        tariffId: Int,
        currency: CardCurrency,
    ) {}

    /** Start the trial for the current account. */
    fun startTrial()

    /** Buy the selected prepaid hours pack. */
    fun purchaseTopup() {}

    /** Buy the selected prepaid hours pack by card. */
    fun purchaseTopupByCard(currency: CardCurrency) {}

    /** Re-read the order status by hand. */
    fun checkNow()

    /** The payment page was opened. */
    fun onPayPageOpened()

    /** The billing problem was shown — it must not pop up again. */
    fun dismissProblem()

    /** The account screen entered the foreground. */
    fun onScreenShown()

    /** The account screen left the foreground. */
    fun onScreenHidden()

    /** Ends the active payment attempt. */
    fun cancelOrder() {}

    /** Ends the active top-up payment attempt. */
    fun cancelTopupOrder() {}
}
